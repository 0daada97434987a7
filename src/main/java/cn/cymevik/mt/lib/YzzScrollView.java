/*
 * A ScrollView with a pull-to-refresh header. Its single child is a vertical inner layout that
 * holds the header, hidden by a negative top padding, followed by the content added through
 * addChild. Once a refresh listener is set, dispatchTouchEvent runs a state machine from DONE
 * through PULL_To_REFRESH and RELEASE_To_REFRESH to REFRESHING, moving the header by a third of
 * the downward drag. Lifting the finger in the release state starts the refresh, and the caller
 * must then call onRefreshComplete to return to DONE. Separately, onScrollChanged tells an
 * OnScrollListener whenever the view is scrolled to the bottom.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cymevik.mt.R;

public class YzzScrollView extends ScrollView {

    /**
     * Always the first child of innerLayout. Its top padding carries the visible pull distance.
     */
    private LinearLayout headView;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private TextView tipsTextview;
    private TextView lastUpdatedTextView;

    /**
     * Measured once in init. Top padding of minus this value hides the header completely.
     */
    private int headContentHeight;

    private OnScrollListener mListener;

    private static final int PULL_To_REFRESH = 1;
    private static final int RELEASE_To_REFRESH = 0;
    private static final int REFRESHING = 2;
    private static final int DONE = 3;
    private static final int LOADING = 4;

    // 实际的padding的距离与界面上偏移距离的比例
    private static final int RATIO = 3;

    private RotateAnimation animation;
    private RotateAnimation reverseAnimation;

    // 用于保证startY的值在一个完整的touch事件中只被记录一次
    private boolean isRecored;

    private MyScrollReflashListener refreshListener;

    private boolean isRefreshable;

    private int startY;
    private int startX;
    private int moveY;
    private int moveX;
    /**
     * Set when a move is handled in a pull or release state. It makes that one move event return
     * without reaching ScrollView, and is then cleared.
     */
    private boolean canReturn;
    /**
     * Set on entering the release state. The next switch to the pull state then plays the reverse
     * arrow animation.
     */
    private boolean isBack;
    private int state;
    private String priReflashTime;
    /**
     * Suffix of the SharedPreferences key for the last refresh time. It stays 0 with the XML
     * constructor.
     */
    private int layout_id;
    private LinearLayoutForListView innerLayout;
    private Context context;
    private static final String TAG = "ElasticScrollView";
    public LinearLayoutForListView getInnerLayout() {
        return innerLayout;
    }

    /**
     * layout_id lets separate instances keep separate last-refresh times.
     */
    public YzzScrollView(final Context context, final int layout_id) {
        super(context);
        this.context = context;
        this.layout_id = layout_id;
        init(context);

    }
  

    public YzzScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    /**
     * 初始化
     * 
     * @param context
     */
    private void init(Context context) {
        // The header is measured before the padding is set, because hiding it needs its height.
        // Everything goes into innerLayout, because a ScrollView accepts only one direct child.
        LayoutInflater flater = LayoutInflater.from(context);
        innerLayout = new LinearLayoutForListView(context);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        // 下拉刷新布局头
        headView = (LinearLayout) flater.inflate(R.layout.list_header, null);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);

        arrowImageView = (ImageView) headView
                .findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headView
                .findViewById(R.id.head_progressBar);
        tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView
                .findViewById(R.id.head_lastUpdatedTextView);

        measureView(headView);
        headContentHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -1 * headContentHeight, 0, 0);
        headView.invalidate();
        innerLayout.addView(headView);
        this.addView(innerLayout);

        // The arrow flips to -180 degrees in 250 ms and back in 200 ms. fillAfter keeps it at the
        // final angle.
        animation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillAfter(true);

        reverseAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseAnimation.setInterpolator(new LinearInterpolator());
        reverseAnimation.setDuration(200);
        reverseAnimation.setFillAfter(true);

        // Pull handling stays off until setonRefreshListener is called.
        state = DONE;
        isRefreshable = false;
        canReturn = false;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

    	 boolean blEvent = true;
         if (isRefreshable) {
             switch (ev.getAction()) {
             case MotionEvent.ACTION_DOWN:
                 // The start point is taken only when already at the top, and only once per
                 // gesture.
                 if (getScrollY() == 0 && !isRecored) {
                     isRecored = true;
                     startY = (int) ev.getY();
                     startX = (int) ev.getX();
                     Log.i(TAG, "在down时候记录当前位置");
                 }
                 break;
             case MotionEvent.ACTION_UP:
                 // On lift, the pull state collapses back to DONE and the release state starts the
                 // refresh. While refreshing, a lift changes nothing.
                 if (state != REFRESHING && state != LOADING) {
                     if (state == PULL_To_REFRESH) {
                         state = DONE;
                         changeHeaderViewByState(state);
                     }
                     if (state == RELEASE_To_REFRESH) {
                         state = REFRESHING;
                         changeHeaderViewByState(state);
                         onRefresh();
                     }
                 }
                 // Clears per-gesture tracking so the next touch starts fresh.
                 isRecored = false;
                 isBack = false;
                 moveY = 0;
                 moveX = 0;
				if (state == PULL_To_REFRESH
						&& state == REFRESHING) {
					return blEvent;
				}
                 break;
                 
             case MotionEvent.ACTION_MOVE:
            	
    		 int tempY = (int) ev.getY();
                 int tempX = (int) ev.getX();
                 moveX = Math.abs(tempX - startX);
                 // If the gesture began while scrolled down, the start is recorded at the first
                 // move that finds the view back at the top.
                 if (!isRecored && getScrollY() == 0) {
                     Log.i(TAG, "在move时候记录下位置");
                     isRecored = true;
                     startY = tempY;
                 }

                 moveY = tempY - startY;
                 // Only drags that are more vertical than horizontal adjust the header. For
                 // example, dx 20 and dy 15 goes straight to ScrollView.
                 if (state != REFRESHING && isRecored && state != LOADING&&moveY>moveX) {
                     // 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动
                     if(state==RELEASE_To_REFRESH){
                         canReturn=true;
                         // With a header height of 60, moveY/3 < 60 holds up to moveY 179 (integer
                         // division), so the state drops back to pull. A drag at or above the
                         // start point goes straight to DONE.
                         if((moveY/RATIO<headContentHeight)&&(moveY>8)) {  
                             state=PULL_To_REFRESH;  
                             changeHeaderViewByState(state);  
                             Log.i(TAG, "\u9422\u8fa8\u6f97\u5bee\ufffd\u57db\u93c2\u626e\u59f8\u93ac\u4f7d\u6d46\u9359\u6a3a\u57cc\u6d93\u5b2b\u5aba\u9352\u950b\u67ca\u9418\u8235\ufffd");
                         }  
                          else if(moveY<=0) {                             
                            state=DONE; 
                            changeHeaderViewByState(state);  
                            Log.i(TAG, "\u9422\u8fa8\u6f97\u5bee\ufffd\u57db\u93c2\u626e\u59f8\u93ac\u4f7d\u6d46\u9359\u6a3a\u57ccdone\u9418\u8235\ufffd");
                          }  
                         
                     }
                     // The states are checked in sequence, so a state just entered above is
                     // evaluated again in the same event.
                     if(state==PULL_To_REFRESH){  
                         canReturn=true;
                         // With a height of 60, reaching moveY 180 switches to the release state.
                         if((moveY/RATIO>=headContentHeight)){  
                             state=RELEASE_To_REFRESH;  
                             isBack=true;  
                             changeHeaderViewByState(state);  
                             Log.i(TAG, "由下拉刷新状态，到done状态");
                         }else if(moveY<=0){  
                             state=DONE;  
                             changeHeaderViewByState(state);  
                             Log.i(TAG, "由松开刷新状态，到done状态");
                         }  
                     }  
                     if(state==DONE){  
                         if(moveY>8){  
                             state=PULL_To_REFRESH;
                             changeHeaderViewByState(state);  
                             // Clearing isRecored makes the next move at the top re-record startY,
                             // so the pull distance is counted from that point.
                             isRecored=false;  
                         }  
                    }  
                     

                     if (state == PULL_To_REFRESH) {
                         // Example: height 60 and moveY 90 give a padding of -60 + 30 = -30, so
                         // half the header shows.
                         headView.setPadding(0, -1 * headContentHeight + moveY
                                 / RATIO, 0, 0);

                     }

                     if (state == RELEASE_To_REFRESH) {

                         // Same formula, so dragging further pushes the header down past its full
                         // height. For example, moveY 240 gives a padding of 20.
                         headView.setPadding(0, moveY / RATIO - headContentHeight, 0,
                                 0);                         
                    }
                     if(canReturn){ 
                    	   // Returning without calling super keeps ScrollView from scrolling the
                    	   // content during this pull move.
                    	   canReturn=false; 
                    	   return blEvent;
                    } 
                 }
                  break;
             default:
                 break;
             }
         }
         System.out.println("///state ="+state+"/////////moveY = "+moveY+"///isRecored="+isRecored+"///////////////////");
         // Every event not returned above, including all events when not refreshable, reaches
         // normal ScrollView handling.
         blEvent = super.dispatchTouchEvent(ev);
         return blEvent;
    }

    // 当状态改变时候，调用该方法，以更新界面
    public void changeHeaderViewByState(int state) {
        switch (state) {
        case RELEASE_To_REFRESH:
            arrowImageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            tipsTextview.setVisibility(View.VISIBLE);

            arrowImageView.clearAnimation();
            arrowImageView.startAnimation(animation);

            tipsTextview.setText("松开刷新");

            break;
        case PULL_To_REFRESH:
            progressBar.setVisibility(View.GONE);
            tipsTextview.setVisibility(View.VISIBLE);

            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.VISIBLE);

            // Re-read from preferences on every entry to the pull state.
            priReflashTime = getPriReflashTime();
            if (priReflashTime != null) {
                lastUpdatedTextView.setText("上次更新时间：" + priReflashTime);
                lastUpdatedTextView.setVisibility(View.VISIBLE);
            } else {
                lastUpdatedTextView.setVisibility(View.GONE);
            }
            // 是由RELEASE_To_REFRESH状态转变来的

            if (isBack) {
                isBack = false;

                arrowImageView.clearAnimation();
                arrowImageView.startAnimation(reverseAnimation);

                tipsTextview.setText("下拉刷新");
            } else {
                tipsTextview.setText("下拉刷新");
            }
            Log.i(TAG, "当前状态，下拉刷新");
            break;

        case REFRESHING:
            // Fixed padding shows the whole header while refreshing, however far the finger was
            // dragged.
            headView.setPadding(0, 15, 0, 15);
            progressBar.setVisibility(View.VISIBLE);

            arrowImageView.clearAnimation();
            arrowImageView.setVisibility(View.GONE);
            tipsTextview.setText("正在刷新...");
            // Loads the time only if nothing is cached yet.
            if (priReflashTime == null) {
                priReflashTime = getPriReflashTime();
                if (priReflashTime != null) {
                    lastUpdatedTextView.setVisibility(View.VISIBLE);
                    lastUpdatedTextView.setText("上次更新时间：" + priReflashTime);
                }
            }
            Log.i(TAG, "当前状态,正在刷新...");
            break;
        case DONE:
            // Hides the header again and resets the arrow image after any earlier rotation.
            headView.setPadding(0, -1 * headContentHeight, 0, 0);
            progressBar.setVisibility(View.GONE);
            arrowImageView.clearAnimation();
            arrowImageView.setImageResource(R.drawable.z_arrow_down);
            tipsTextview.setText("下拉刷新");

            Log.i(TAG, "当前状态,done");
            break;
        default:
            break;
        }
    }

    // “估计”headView的width以及height
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        // Height is exact only for a positive fixed size. Otherwise it is unconstrained, so the
        // header reports its natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void setonRefreshListener(final MyScrollReflashListener reflashListener) {
        // Enables pull handling. Nothing in this class turns it off again.
        this.refreshListener = reflashListener;
        isRefreshable = true;
    }

    public void onRefreshComplete() {
        // Required after each refresh: until it is called, the state stays REFRESHING and further
        // pulls are ignored. It also scrolls back to the top.
        state = DONE;
        changeHeaderViewByState(state);
        invalidate();
        scrollTo(0, 0);
    }

    private String getPriReflashTime() {

        // Returns null when no time has been stored, which hides the label in the pull state.
        final SharedPreferences preference = context.getSharedPreferences(
                "REFLASH_TIME_SAVE", Context.MODE_PRIVATE);
        return preference
                .getString("REFLASH_TIME" + this.layout_id, null);
    }

    public void onRefresh() {
        // Does nothing when no listener is set.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    // 此方法用来向LinearLayout里添加新的元素，即item
    public void addChild(final View child) {
        innerLayout.addView(child);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl,
            final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener == null) {
            return;
        }
        // True when the visible height plus the scroll offset reaches the total scroll range. It
        // fires on each scroll change while at the bottom, so it can repeat.
        if (getHeight() + getScrollY() >= computeVerticalScrollRange()) {
            mListener.onScroll(this);
        }

    }

    public void addChild(final View child, final int position) {
        // The header sits at index 0, so position 1 is the first content slot and position 0
        // places the child above the header.
        innerLayout.addView(child, position);
    }

    public void setOnScrollListener(final OnScrollListener l) {
        this.mListener = l;
    }

    /**
     * Called from onScrollChanged whenever the view sits at the bottom.
     */
    public interface OnScrollListener {
        void onScroll(final YzzScrollView view);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
