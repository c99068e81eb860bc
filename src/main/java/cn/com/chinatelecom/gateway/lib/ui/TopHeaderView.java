/*
 * Builds a reusable title bar by inflating a layout into this RelativeLayout and keeping
 * references to its background container, left back button, centre title and right-hand title.
 * Each setter forwards one style, text or click listener to the matching child and does nothing if
 * that child was not found, so callers can configure the bar in any order after construction.
 * Empty centre-title text falls back to a fixed default title, while empty right-hand text clears
 * that label.
 */
package cn.com.chinatelecom.gateway.lib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.chinatelecom.gateway.R;

public class TopHeaderView extends RelativeLayout {
    private Context context;
    private RelativeLayout topHeadLayout;
    private Button leftBackButton;
    private TextView titleView;
    private TextView rightTitleView;

    public TopHeaderView(Context context) {
        this(context, null);
    }

    /**
     * With a null context nothing is inflated and every child reference stays null, so all setters
     * become no-ops.
     */
    public TopHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (context != null) {
            LayoutInflater.from(context).inflate(R.layout.master_head, this);
            this.topHeadLayout = ((RelativeLayout) findViewById(R.id.rl_top_head));
            this.leftBackButton = ((Button) findViewById(R.id.top_left_back));
            this.titleView = ((TextView) findViewById(R.id.top_title));
            this.rightTitleView = ((TextView) findViewById(R.id.top_right));
            // If any expected child is missing, only the default back icon is skipped; children
            // that were found remain usable through the setters.
            if (this.topHeadLayout == null || this.leftBackButton == null || this.titleView == null || this.rightTitleView == null) {
                return;
            }
            // The back icon set here is replaced by a later setTopLeftBackgroundResource call.
            this.leftBackButton.setBackgroundResource(R.drawable.back_icon);
        }
    }

    public void setTopHeadBackgroundResource(int res) {
        if (this.topHeadLayout != null) {
            this.topHeadLayout.setBackgroundResource(res);
        }
    }

    public void setTopLeftBackgroundResource(int res) {
        if (this.leftBackButton != null) {
            this.leftBackButton.setBackgroundResource(res);
        }
    }

    public void setTopLeftClickCallback(OnClickListener listener) {
        if (this.leftBackButton != null) {
            this.leftBackButton.setOnClickListener(listener);
        }
    }

    public void setTopRightTitleClickCallback(OnClickListener listener) {
        if (this.rightTitleView != null) {
            this.rightTitleView.setOnClickListener(listener);
        }
    }

    public void setTopRightTitleColor(int color) {
        if (this.rightTitleView != null) {
            this.rightTitleView.setTextColor(color);
        }
    }

    public void setTopRightTitleText(String text) {
        if (this.rightTitleView != null) {
            this.rightTitleView.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }

    /**
     * A bare float passed to TextView.setTextSize is read as scaled pixels, so the size follows
     * the user's font scale.
     */
    public void setTopRightTitleTextSize(float size) {
        if (this.rightTitleView != null) {
            this.rightTitleView.setTextSize(size);
        }
    }

    /**
     * Null and empty text both produce the fixed default title rather than a blank bar.
     */
    public void setTopTitleText(String text) {
        if (this.titleView != null) {
            this.titleView.setText(TextUtils.isEmpty(text) ? "示例应用" : text);
        }
    }

    public void setTopTitleTextColor(int color) {
        if (this.titleView != null) {
            this.titleView.setTextColor(color);
        }
    }

    public void setTopTitleTextSize(float size) {
        if (this.titleView != null) {
            this.titleView.setTextSize(size);
        }
    }
}
