// Stand-in for the Umeng share SDK's share request: share() hands title, text, link and image to the
// platform's app with an ACTION_SEND intent and reports onResult, or onError when no such app takes it.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Unlike the Umeng SDK, which shares through each platform's own SDK using the keys set in
 * PlatformConfig, this stub sends a plain-text intent and reports onResult once the app starts, so
 * onCancel never fires.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener listener;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(UMShareAPI.appPackage(platform));
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(targetUrl) ? text
                : TextUtils.isEmpty(text) ? targetUrl : text + "\n" + targetUrl);
        if (media != null && !TextUtils.isEmpty(media.getUrl())) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(media.getUrl()));
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(platform, new ActivityNotFoundException("No app takes the share for " + platform));
            return;
        }
        activity.startActivity(intent);
        listener.onResult(platform);
    }
}
