/*
 * Shows a preview of one call-screen theme: the background, avatar, caller name and accept and
 * reject icons come from the theme passed to setThemeBean. The animated background is either read
 * from an already-downloaded file or fetched through the injected downloader. updateBackground is
 * called from onViewCreated without permission to download and from onViewReady with it, so a file
 * on disk is shown right away while a missing one leads to startDownload. The download callbacks
 * record progress in the theme's complete flag and hand their view updates to addSubscription. The
 * injected manager marks the theme ID as downloading from the start of a download until it
 * completes or fails.
 */
package com.welvelio.callshow.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.welvelio.callshow.R;
import com.welvelio.callshow.bean.ThemeBean;
import com.welvelio.callshow.ui.view.ProgressView;
import com.welvelio.callshow.util.Firebase;

import app.common.AppBus;
import app.common.BaseFragment;
import app.common.BusEvent;
import app.common.FileHelper;
import app.common.ImageHelper;
import app.common.ThemeDownloader;
import app.common.ThemeManager;
import g.c.ts;
import g.c.uc;

import java.io.File;

import javax.inject.Inject;

import pl.droidsonroids.gif.GifImageView;

public class ThemeFragment extends BaseFragment {

    @BindView(R.id.avatar_icon)
    ImageView mIvAvatarIcon;
    @BindView(R.id.bg)
    ImageView mIvBg;
    @BindView(R.id.bg_gif)
    GifImageView mGifBg;
    @BindView(R.id.name)
    TextView mTvName;
    @BindView(R.id.number)
    TextView mTvNumber;
    @BindView(R.id.progress_download)
    ProgressView mPvDownload;
    @BindView(R.id.progress)
    TextView mTvProgress;
    @BindView(R.id.accept_icon)
    ImageView mIvAcceptIcon;
    @BindView(R.id.reject_icon)
    ImageView mIvRejectIcon;
    @Inject
    public ThemeDownloader mVideoDownloader;
    @Inject
    public ThemeManager mThemeManager;

    /**
     * Must be set before the view is created, since onViewCreated skips all theme images and the
     * name while it is null. The download callbacks also write its complete flag: -1 while
     * downloading or after a failure, and 1 once finished.
     */
    private ThemeBean mThemeBean;

    public void setThemeBean(ThemeBean themeBean) {
        this.mThemeBean = themeBean;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Firebase.a(getActivity()).b("主题详情界面Fragment", "显示");
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_theme;
    }

    @Override
    public void initializeInjector() {
        // Fills the two @Inject fields; every use of mThemeManager or mVideoDownloader depends on
        // this having run.
        getFragmentComponent().inject(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mThemeBean != null) {
            ImageHelper.loadImage(getContext(), mThemeBean.getBackgroundUrl(), mIvBg);
            ImageHelper.loadIcon(getContext(), mThemeBean.getAvatarUrl(), mIvAvatarIcon);
            ImageHelper.loadIcon(getContext(), mThemeBean.getRejectPhoneImg(), mIvRejectIcon);
            ImageHelper.loadIcon(getContext(), mThemeBean.getAcceptPhoneImg(), mIvAcceptIcon);
            mTvName.setText(mThemeBean.getUserName());

            mThemeManager.animateAcceptIcon(mIvAcceptIcon);
        }
        // First pass: shows a background that is already on disk but never starts a download.
        updateBackground(false);
    }

    @Override
    public void onViewReady(View view, @Nullable Bundle savedInstanceState) {
        // Second pass: can start a download or show theme 0 directly, but does nothing when the
        // file already exists.
        updateBackground(true);
    }

    /**
     * Resolves the theme's local background path through mThemeManager and picks one of three
     * cases: the file exists, so it is shown on the first pass; the file is missing and
     * downloading is allowed, so theme 0 is loaded straight from its video URL and any other theme
     * is downloaded; or neither, so nothing changes. For example, a theme with id 5 and no file
     * shows nothing on the false pass and starts a download on the true pass.
     */
    private void updateBackground(boolean allowDownload) {
        String themeBgPath = mThemeManager.getThemeFilePath(mThemeBean);
        if (FileHelper.exists(themeBgPath)) {
            // -1 is written by onProgress and by onError, so a file left by a failed download is
            // not displayed either.
            int completeFlag = mThemeBean.getCompleteFlag();
            // an existing file is shown only on the first pass and only if no download is in progress
            if (!allowDownload && completeFlag != -1) {
                ImageHelper.loadImage(getContext(), themeBgPath, mGifBg);
                mPvDownload.setVisibility(View.GONE);
                mGifBg.setVisibility(View.VISIBLE);
            }
        } else if (allowDownload) {
            if (mThemeBean != null && mThemeBean.getThemeId() == 0) { // theme 0 is shown directly without downloading
                ImageHelper.loadIcon(getContext(), mThemeBean.getVideoUrl(), mGifBg);
                mPvDownload.setVisibility(View.GONE);
                mTvProgress.setVisibility(View.GONE);
                mGifBg.setVisibility(View.VISIBLE);
                // Posts the same event type as a finished download, so listeners see both paths
                // the same way.
                AppBus.getInstance().post(new BusEvent(8));
            } else if (mThemeBean != null) {
                startDownload();
            }
        }


    }

    private void startDownload() {
        Firebase.a(getActivity()).b("主题详情界面Fragment", "下载主题");

        // With a maximum of 100 the percent from onProgress maps directly onto the bar: percent 42
        // fills 42 of 100, and the label shows the theme_loading text formatted with 42.
        mPvDownload.setMaxCount(100f);
        mPvDownload.setVisibility(View.VISIBLE);
        mTvProgress.setVisibility(View.VISIBLE);
        mTvProgress.setText(getString(R.string.theme_loading, 0));
        // Marks the theme as downloading; onComplete and onError both remove the mark again.
        mThemeManager.addDownloadingTheme(mThemeBean.getThemeId());
        mVideoDownloader.download(mThemeBean.getVideoUrl(), mThemeBean.getThemeId(), new ThemeDownloader.DownloadCallback() {
            @Override
            public void onProgress(final int percent) {
                // The flag stays -1 for the whole download, which stops a later
                // updateBackground(false) from showing a partly written file.
                mThemeBean.setCompleteFlag(-1);
                // The view work runs inside the subscription handed to addSubscription, and the
                // null checks skip it if the bound views are null by the time it runs.
                addSubscription(ts.f().a(uc.b()).a(() -> {
                    if (mPvDownload != null && mTvProgress != null) {
                        mPvDownload.setCurrentCount(percent);
                        mTvProgress.setText(getString(R.string.theme_loading, percent));
                    }
                }).a_7());
            }

            @Override
            public void onComplete(File file) {
                // The downloading mark and the flag are updated before any view work, so the
                // theme's state is correct even when the view update is skipped.
                mThemeManager.removeDownloadingTheme(mThemeBean.getThemeId());
                mThemeBean.setCompleteFlag(1);
                addSubscription(ts.f().a(uc.b()).a(() -> {
                    if (mPvDownload != null && mIvBg != null && mTvProgress != null) {
                        ImageHelper.loadImage(getContext(), file.getAbsolutePath(), mGifBg);
                        mPvDownload.setVisibility(View.GONE);
                        mTvProgress.setVisibility(View.GONE);
                        mGifBg.setVisibility(View.VISIBLE);
                        AppBus.getInstance().post(new BusEvent(8));
                    }
                }).a_7());

            }

            @Override
            public void onError() {
                // Resets the flag to -1 so a leftover file is not shown on the next first pass,
                // then hides the progress views without showing any background.
                mThemeBean.setCompleteFlag(-1);
                mThemeManager.removeDownloadingTheme(mThemeBean.getThemeId());
                addSubscription(ts.f().a(uc.b()).a(() -> {
                    if (mPvDownload != null && mTvProgress != null) {
                        mPvDownload.setVisibility(View.GONE);
                        mTvProgress.setVisibility(View.GONE);
                    }
                }).a_7());
            }
        });
    }

}
