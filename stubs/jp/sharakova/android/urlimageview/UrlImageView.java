// Stand-in for the UrlImageView library view: a plain ImageView (the project loads its images with
// Picasso).
package jp.sharakova.android.urlimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class UrlImageView extends ImageView {

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
