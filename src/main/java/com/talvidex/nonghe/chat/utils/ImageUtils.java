/*
 * Shows a contact's head image, using a file cached in the user's profile folder before any
 * network access. If the file "<contact id>_headImg.png" exists, Picasso loads it straight away;
 * otherwise HttpUtils downloads the contact's image URL into that path. A successful download
 * reloads the view on its UI thread, and a failed one deletes the file.
 */
package com.talvidex.nonghe.chat.utils;

import android.content.Context;
import android.widget.ImageView;

import com.talvidex.nonghe.chat.R;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageUtils {
    /**
     * userId picks the profile folder, which is the folder of the signed-in user, while bean's
     * user id names the file. One folder therefore holds the images of many contacts.
     */
    public static void imageViewsetPic(final Context context, final String userId, final Contacts_bean bean, final ImageView imgView){
        final String profileDir = FileUtils.getProfile(context, userId);
        String user_headImg = bean.getUser_id() + "_headImg.png";
        final String profilePath = profileDir + user_headImg;
        // A file that exists counts as a valid cache hit even if it is empty. Picasso then shows
        // the default head image drawable if decoding fails.
        if (FileUtils.isFileExists(profilePath)) {
            Picasso.with(context)
                    .load(new File(
                            profilePath))
                    .error(R.drawable.headimg_default)
                    .into(imgView);
        } else {
            // Passes profileDir as the folder to create and profilePath as the full target file,
            // which matches downFile's path and name arguments.
            HttpUtils.getHttpUtils().downImage(bean
                            .getHeadImg(),
                    profileDir,
                    profilePath,
                    new HttpUtils.DownCallBack() {
                        @Override
                        public void getResult(final int code, String json) {
                            // The callback runs on an HttpUtils worker thread, so the view must be
                            // updated through post.
                            if (code == HttpUtils.AUDIO_DOWN_SUCCESS) {
                                imgView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears Picasso's memory cache for this path first, so
                                        // the new file is decoded again instead of a stale copy
                                        // being shown.
                                        Picasso.with(context).invalidate(profilePath);
                                        Picasso.with(context)
                                                .load(new File(
                                                        profilePath))
                                                .error(R.drawable.headimg_default)
                                                .into(imgView);
                                    }
                                });
                            } else {
                                // Removes any partial or empty file left by downFile, so the next
                                // call tries the download again instead of treating the file as
                                // cached.
                                FileUtils.deleteFile(profilePath);
                            }
                        }
                    });
        }
    }
}
