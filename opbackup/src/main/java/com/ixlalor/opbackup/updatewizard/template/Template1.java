/*
 * Banner page built from layout_updatewizard_template_1 that fills in its inherited title, summary
 * and picture views.
 */
package com.ixlalor.opbackup.updatewizard.template;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.opbackup.R;
import com.ixlalor.opbackup.updatewizard.widget.BannerPage;

public class Template1 extends BannerPage {

    public Template1(Context context) {
        super(context, R.layout.layout_updatewizard_template_1);
        // Lookups run on getContentView() after the super call; if the layout lacks tv_title,
        // tv_summary or pic1, that field stays null.
        titleView = getContentView().findViewById(R.id.tv_title);
        descView = getContentView().findViewById(R.id.tv_summary);
        imageView = getContentView().findViewById(R.id.pic1);
    }
}
