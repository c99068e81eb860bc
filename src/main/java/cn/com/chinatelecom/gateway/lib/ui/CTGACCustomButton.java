package cn.com.chinatelecom.gateway.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.chinatelecom.gateway.R;

/**
 * The login button with the carrier's note below it (layout custom_button, attributes
 * custom_button_style). LoginManager reads its size, place and texts on each click.
 */
public class CTGACCustomButton extends LinearLayout {
    private Button button;
    private TextView textView;

    public CTGACCustomButton(Context context) {
        this(context, null);
    }

    public CTGACCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.custom_button, this, true);
        button = (Button) findViewById(R.id.bt);
        textView = (TextView) findViewById(R.id.tv);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom_button_style);
            if (a.hasValue(R.styleable.custom_button_style_buttonText)) {
                button.setText(a.getString(R.styleable.custom_button_style_buttonText));
            }
            if (a.hasValue(R.styleable.custom_button_style_buttonTextColor)) {
                button.setTextColor(a.getColor(R.styleable.custom_button_style_buttonTextColor, 0));
            }
            if (a.hasValue(R.styleable.custom_button_style_buttonTextSize)) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.custom_button_style_buttonTextSize, 0));
            }
            if (a.hasValue(R.styleable.custom_button_style_buttonBackground)) {
                button.setBackground(a.getDrawable(R.styleable.custom_button_style_buttonBackground));
            }
            LayoutParams params = (LayoutParams) button.getLayoutParams();
            params.width = a.getLayoutDimension(R.styleable.custom_button_style_buttonWidth, params.width);
            params.height = a.getLayoutDimension(R.styleable.custom_button_style_buttonHeight, params.height);
            if (a.hasValue(R.styleable.custom_button_style_textViewColor)) {
                textView.setTextColor(a.getColor(R.styleable.custom_button_style_textViewColor, 0));
            }
            if (a.hasValue(R.styleable.custom_button_style_textViewSize)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.custom_button_style_textViewSize, 0));
            }
            textView.setVisibility(a.getBoolean(R.styleable.custom_button_style_textViewVisibility, true) ? VISIBLE : GONE);
            a.recycle();
        }
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public int getButtonHeight() {
        return button.getHeight();
    }

    public int getButtonWidth() {
        return button.getWidth();
    }

    public boolean getButtonIsVisible() {
        return button.getVisibility() == VISIBLE;
    }

    public String getButtonText() {
        return button.getText().toString();
    }

    public float getButtonTextSize() {
        return button.getTextSize();
    }

    public float getTextViewSize() {
        return textView.getTextSize();
    }

    /**
     * The button's texts and visibility as the log sends them.
     */
    public static String getButtonMsg(CTGACCustomButton customButton) {
        return customButton.getButtonText() + "|" + customButton.textView.getText() + "|" + customButton.getButtonIsVisible();
    }
}
