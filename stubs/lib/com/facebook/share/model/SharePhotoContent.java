package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's SharePhotoContent (see com.facebook.AccessToken): the pictures
 * of a photo share.
 */
public final class SharePhotoContent extends ShareContent<SharePhotoContent, SharePhotoContent.Builder> {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder);
        this.photos = Collections.unmodifiableList(new ArrayList<>(builder.photos));
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    public static final class Builder extends ShareContent.Builder<SharePhotoContent, Builder> {
        private final List<SharePhoto> photos = new ArrayList<>();

        /**
         * The SDK's builder also has addPhotos for a list; here photos come one at a time.
         */
        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                photos.add(photo);
            }
            return this;
        }

        @Override
        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
