/*
 * A horizontal bar of four equal tap segments labelled No Tip, 10%, 15% and 20%, which acts like a
 * single-choice button group. init builds and styles the four TextViews and gives each its own
 * click handler. A tap selects that segment, clears the other three and, if a listener is set,
 * reports the segment and its position from 0 to 3. The selected state drives the text color
 * through the shared color selector. Callers can resize all labels together or relabel one segment
 * by index.
 */
package com.priravex.driver;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentView extends LinearLayout {
    /**
     * There are always four segments, and index 0 to 3 in setSegmentText, the tags and the
     * listener positions maps to textView1 to textView4 in that order.
     */
    private TextView textView1, textView2, textView3, textView4;
    private onSegmentViewClickListener listener;

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentView(Context context) {
        super(context);
        init();
    }

    private void init() {
        textView1 = new TextView(getContext());
        textView2 = new TextView(getContext());
        textView3 = new TextView(getContext());
        textView4 = new TextView(getContext());

        // A width of 0 with an equal weight of 2 on each label splits the row into four equal
        // parts, whatever the label lengths.
        textView1.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        textView2.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        textView3.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        textView4.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));

        textView1.setText("No Tip");
        textView2.setText("10%");
        textView3.setText("15%");
        textView4.setText("20%");

        // The tags mirror the positions passed to the listener, but nothing in this class reads
        // them.
        textView1.setTag(0);
        textView2.setTag(1);
        textView3.setTag(2);
        textView4.setTag(3);

        // One ColorStateList from the selector is shared by all four labels. If parsing fails the
        // labels keep their default color, and the parser is closed either way.
        XmlResourceParser parser = getResources().getXml(R.xml.seg_text_color_selector);
        try {
            ColorStateList csl = ColorStateList.createFromXml(getResources(), parser);
            textView1.setTextColor(csl);
            textView2.setTextColor(csl);
            textView3.setTextColor(csl);
            textView4.setTextColor(csl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }

        textView1.setGravity(Gravity.CENTER);
        textView2.setGravity(Gravity.CENTER);
        textView3.setGravity(Gravity.CENTER);
        textView4.setGravity(Gravity.CENTER);

        // This padding is in raw pixels, unlike the text size, which is in dp.
        textView1.setPadding(5, 10, 5, 10);
        textView2.setPadding(5, 10, 5, 10);
        textView3.setPadding(5, 10, 5, 10);
        textView4.setPadding(5, 10, 5, 10);

        // This has to come after the four views are created, because it sets the size on each of
        // them.
        setSegmentTextSize(16);

        textView1.setBackgroundResource(R.drawable.seg_left);
        textView2.setBackgroundResource(R.drawable.seg_middle);
        textView3.setBackgroundResource(R.drawable.seg_middle);
        textView4.setBackgroundResource(R.drawable.seg_right);

        // Clears any children added before init, so the bar holds exactly these four segments.
        removeAllViews();
        addView(textView1);
        addView(textView2);
        addView(textView3);
        addView(textView4);
        invalidate();
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the segment that is already selected is ignored, so the listener fires
                // only when the selection changes. At start no segment is selected, so the first
                // tap on any segment is reported.
                if (textView1.isSelected()) {
                    return;
                }
                textView1.setSelected(true);
                textView2.setSelected(false);
                textView3.setSelected(false);
                textView4.setSelected(false);
                if (listener != null) {
                    listener.onSegmentViewClick(textView1, 0);
                }
            }
        });

        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textView2.isSelected()) {
                    return;
                }
                textView2.setSelected(true);
                textView1.setSelected(false);
                textView3.setSelected(false);
                textView4.setSelected(false);
                if (listener != null) {
                    listener.onSegmentViewClick(textView2, 1);
                }
            }
        });

        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textView3.isSelected()) {
                    return;
                }
                textView3.setSelected(true);
                textView1.setSelected(false);
                textView2.setSelected(false);
                textView4.setSelected(false);
                if (listener != null) {
                    listener.onSegmentViewClick(textView3, 2);
                }
            }
        });

        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textView4.isSelected()) {
                    return;
                }
                textView4.setSelected(true);
                textView1.setSelected(false);
                textView2.setSelected(false);
                textView3.setSelected(false);
                if (listener != null) {
                    listener.onSegmentViewClick(textView4, 3);
                }
            }
        });
    }

    /**
     * The size is in dp, so it scales with screen density; init uses 16.
     */
    public void setSegmentTextSize(int dp) {
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
        textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
        textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * An index outside 0 to 3 changes nothing. Only the label changes, not the tag or the position
     * sent to the listener.
     */
    public void setSegmentText(final CharSequence text, int index) {
        if (index == 0) {
            textView1.setText(text);
        }
        if (index == 1) {
            textView2.setText(text);
        }
        if (index == 2) {
            textView3.setText(text);
        }
        if (index == 3) {
            textView4.setText(text);
        }
    }

    /**
     * position is 0 for the left segment, counting up to 3 for the right one.
     */
    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }
}
