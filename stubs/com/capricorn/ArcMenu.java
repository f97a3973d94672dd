/*
 * Stand-in for the ArcMenu library's menu (not served by any registry): a hub button that shows
 * and hides the items added to it, in a column above it. Tapping an item hides them again and
 * calls its listener.
 */
package com.capricorn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ArcMenu extends RelativeLayout {

    private final LinearLayout column;
    private boolean expanded;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        // Here attrs only reach RelativeLayout. The library's ArcMenu also reads its own
        // attributes from them, such as the arc's start and end degrees and the child size. This
        // stub has no such attributes.
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hub = new TextView(context);
        hub.setText("+");
        hub.setTextSize(28);
        hub.setTextColor(Color.WHITE);
        hub.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFE91E63);
        hub.setBackgroundDrawable(circle);
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        hub.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        column.addView(hub, new LinearLayout.LayoutParams(size, size));
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItem(View item, final OnClickListener listener) {
        item.setVisibility(expanded ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setExpanded(false);
                listener.onClick(v);
            }
        });
        column.addView(item, column.getChildCount() - 1);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (int i = 0; i < column.getChildCount() - 1; i++) {
            column.getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
