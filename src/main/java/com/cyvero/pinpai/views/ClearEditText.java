/*
 * Gives the edit text a right-hand icon that clears the text when tapped. Each constructor calls
 * init(), which adds a system close icon only when no right drawable came from XML and registers
 * this object as XEditText's right-drawable listener.
 */
package com.cyvero.pinpai.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 右侧带清除图标的输入框：点图标清空内容（图标点击由 XEditText 识别）
 */
public class ClearEditText extends XEditText implements XEditText.DrawableRightListener {

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Drawable[] drawables = getCompoundDrawables();
        // The index constants come from XEditText; an icon set in XML is kept as it is.
        if (drawables[DRAWABLE_RIGHT] == null) {
            Drawable clear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // setCompoundDrawables uses the drawable's existing bounds, so without setting them
            // the icon would have zero size and not show.
            clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
            setCompoundDrawables(drawables[DRAWABLE_LEFT], drawables[DRAWABLE_TOP], clear, drawables[DRAWABLE_BOTTOM]);
        }
        setDrawableRightListener(this);
    }

    @Override
    public void onDrawableRightClick(View view) {
        setText("");
    }
}
