package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK's ShareLinkContent (see com.facebook.AccessToken): a link, with
 * the title and description that the post shows.
 */
public final class ShareLinkContent extends ShareContent<ShareLinkContent, ShareLinkContent.Builder> {

    /**
     * Only title and description join the link; the SDK's builder also takes a quote.
     */
    private final String contentTitle;
    private final String contentDescription;

    private ShareLinkContent(Builder builder) {
        super(builder);
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static final class Builder extends ShareContent.Builder<ShareLinkContent, Builder> {
        private String contentTitle;
        private String contentDescription;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        @Override
        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
