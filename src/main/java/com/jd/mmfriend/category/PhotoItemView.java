/*
 * One photo grid cell, inflated from photo_list_item, holding a thumbnail and a check box;
 * PhotoPickerFragment fills filePath, title and the bitmap, and reads checkBox to collect picks.
 */
package com.jd.mmfriend.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jd.mmfriend.R;

public class PhotoItemView extends RelativeLayout {
    public ImageView thumbnail;
    public CheckBox checkBox;
    public int thumbWidth = 95;
    public int thumbHeight = 95;
    public String title = "";
    public String filePath = "";
    public boolean checked = false;

    public PhotoItemView(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.photo_list_item, this, true);
        thumbnail = this.findViewById(R.id.imgPhoto);
        checkBox = this.findViewById(R.id.chk);
    }

    /**
     * Only the thumbnail gets the listener, and a null listener is ignored.
     */
    public void setClick(View.OnClickListener listener) {
        if (listener != null) {
            thumbnail.setOnClickListener(listener);
        }
    }
}
