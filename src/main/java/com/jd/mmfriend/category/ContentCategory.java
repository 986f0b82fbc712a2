/*
 * Builds a category tile from layout XML: an icon, a title and an info line, filled once from the
 * view's XML attributes in the constructor. Afterwards callers can replace only the info text or
 * give all three children one click listener.
 */
package com.jd.mmfriend.category;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.mmfriend.R;

/**
 * Compound view inflated from R.layout.contentcategory with itself as root. Title, info text and
 * icon come from the XML attributes in R.styleable.contentcategory.
 */
public class ContentCategory extends RelativeLayout {
    ImageView imageView;
    TextView titleView;
    TextView infoView;

    public ContentCategory(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.contentcategory, this, true);

        imageView = this.findViewById(R.id.imgPhoto);
        titleView = this.findViewById(R.id.title);
        infoView = this.findViewById(R.id.info);

        // The icon falls back to R.drawable.cat_photo when the attribute is unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.contentcategory);
        if (a != null) {
            String title = a.getString(R.styleable.contentcategory_title);
            titleView.setText(title);
            String info = a.getString(R.styleable.contentcategory_info);
            infoView.setText(info);
            int icon_id = a.getResourceId(R.styleable.contentcategory_icon, R.drawable.cat_photo);
            imageView.setImageResource(icon_id);
        }
        a.recycle();
    }

    /**
     * The same listener goes on the icon, title and info views; a null listener leaves whatever
     * listeners they already have.
     */
    public void setClick(View.OnClickListener listener) {
        if (listener != null) {
            imageView.setOnClickListener(listener);
            infoView.setOnClickListener(listener);
            titleView.setOnClickListener(listener);
        }
    }

    /**
     * Replaces the text that was set from the info attribute.
     */
    public void setInfo(String info) {
        infoView.setText(info);
    }
}
