package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's ShareButton (see com.facebook.AccessToken; the served SDK's
 * button needs resources that its AAR's classes.jar can't reach). A click shares the content set
 * on it through the stand-in ShareDialog.
 */
public class ShareButton extends Button {

    private ShareContent<?, ?> shareContent;

    public ShareButton(Context context) {
        this(context, null);
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new ShareDialog(null).show(shareContent);
            }
        });
    }

    public void setShareContent(ShareContent<?, ?> shareContent) {
        this.shareContent = shareContent;
    }
}
