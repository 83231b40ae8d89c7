/*
 * A RelativeLayout that holds one centered title TextView: init builds the view and setLayout
 * fills it from the screenName passed to the two-argument constructor. setLayout must follow that
 * constructor, because it switches on sName and adds title. The (Context, AttributeSet, int)
 * constructor never runs init and sets no sName.
 */
package mtr.se.reskoll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mtr.se.reskoll.utils.screenName;

public class AppHeader extends RelativeLayout {

    Context mContext;
    screenName sName;
    RelativeLayout parent;
    TextView title;

    public AppHeader(Context context,screenName sN) {
        super(context);
        mContext = context;
        sName		= sN;
        init();
    }

    public AppHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public AppHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setLayout() {

        // Screen names other than FAVORITER and SOKRESA leave the title text empty, but the title
        // is still added.
        switch (sName) {

            case FAVORITER: {
                title.setText(mContext.getString(R.string.favourite));
            }break;
            case SOKRESA: {
                title.setText(mContext.getString(R.string.search));
            }break;
        }

        // addView throws IllegalStateException if title already has a parent, so setLayout can run
        // only once per header.
        parent.addView(title);
    }

    public void init() {
        // Searches only this view's own children; unless one of them has the app_header id, the
        // title goes into this view itself.
        parent = (RelativeLayout) findViewById(R.id.app_header);
        if (parent == null) {
            parent = this;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        title = new TextView(mContext);
        title.setBackgroundColor(Color.YELLOW);
        title.setTextSize(18); // sp, as in the HeaderTitle style of the screens' header titles
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        title.setLayoutParams(layoutParams);

    }

}
