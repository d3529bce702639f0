/*
 * Stand-in for com.wenchao.cardstack.CardStack (the card stack view library, not served on any
 * registry). Written from RadarUserStack's calls only: a stack of cards from an ArrayAdapter whose
 * top card can be dragged away, tapped, or discarded by code.
 */
package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CardStack extends RelativeLayout {

    /** Sections and directions: 0 up-left, 1 up-right, 2 down-left, 3 down-right. */
    public interface CardEventListener {
        boolean swipeEnd(int section, float distance);

        boolean swipeStart(int section, float distance);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        void discarded(int mIndex, int direction);

        void topCardTapped();
    }

    private static final int VISIBLE_CARDS = 4;

    private ArrayAdapter<?> mAdapter;
    private CardEventListener mListener;
    private int mContentResource;
    private int mStackMargin;
    private int mGravity = Gravity.BOTTOM;
    private int mIndex;
    /** Card views shown, top card first; card i shows adapter position mIndex + i. */
    private final List<View> mCards = new ArrayList<>();

    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging, mDragRefused;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Side the cards below the top one peek out on: Gravity.TOP above, otherwise below. */
    @Override
    public void setGravity(int gravity) {
        mGravity = gravity;
        placeCards();
    }

    public void setContentResource(int layoutId) {
        mContentResource = layoutId;
    }

    public void setStackMargin(int margin) {
        mStackMargin = margin;
        placeCards();
    }

    public void setListener(CardEventListener listener) {
        mListener = listener;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        mIndex = 0;
        for (View v : mCards) removeView(v);
        mCards.clear();
        if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    public ArrayAdapter<?> getAdapter() {
        return mAdapter;
    }

    public int getCurrIndex() {
        return mIndex;
    }

    /** Discards the top card towards direction (0..3) and tells the listener. */
    public void discardTop(int direction) {
        if (mCards.isEmpty()) return;
        final View top = mCards.remove(0);
        int index = mIndex;
        mIndex++;
        fill();
        float sign = (direction == 1 || direction == 3) ? 1 : -1;
        top.animate().translationX(sign * 2 * Math.max(getWidth(), top.getWidth()))
                .setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(top);
                    }
                }).start();
        if (mListener != null) mListener.discarded(index, direction);
    }

    /** Re-reads the adapter into the cards shown (the data behind them may have changed). */
    private void reload() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (mIndex > count) mIndex = count;
        for (int i = mCards.size() - 1; i >= 0; i--) {
            View old = mCards.get(i);
            if (mIndex + i >= count) {
                removeView(old);
                mCards.remove(i);
                continue;
            }
            View v = mAdapter.getView(mIndex + i, old, this);
            if (v != old) {
                int at = indexOfChild(old);
                removeView(old);
                addView(v, at);
                mCards.set(i, v);
            }
        }
        fill();
    }

    /** Adds cards below the stack until VISIBLE_CARDS are shown or the adapter runs out. */
    private void fill() {
        if (mAdapter != null) {
            while (mCards.size() < VISIBLE_CARDS && mIndex + mCards.size() < mAdapter.getCount()) {
                View content = LayoutInflater.from(getContext()).inflate(mContentResource, this, false);
                View v = mAdapter.getView(mIndex + mCards.size(), content, this);
                addView(v, 0);
                mCards.add(v);
            }
        }
        placeCards();
    }

    private void placeCards() {
        if (mCards == null) return; // RelativeLayout's constructor may call setGravity first
        float step = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? -mStackMargin : mStackMargin;
        for (int i = 0; i < mCards.size(); i++) {
            View v = mCards.get(i);
            v.setTranslationX(0);
            v.setTranslationY(i * step);
            v.setRotation(0);
        }
    }

    private static int section(float dx, float dy) {
        return (dx > 0 ? 1 : 0) + (dy > 0 ? 2 : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mDragRefused = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return !mCards.isEmpty() && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCards.isEmpty()) return false;
        View top = mCards.get(0);
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        float distance = (float) Math.hypot(dx, dy);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mDragRefused = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mDragRefused && distance > mTouchSlop) {
                    mDragging = mListener == null || mListener.swipeStart(section(dx, dy), distance);
                    mDragRefused = !mDragging;
                    top.animate().cancel();
                }
                if (mDragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(getWidth() > 0 ? 15 * dx / getWidth() : 0);
                    if (mListener != null) mListener.swipeContinue(section(dx, dy), dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    int section = section(dx, dy);
                    if (mListener != null && mListener.swipeEnd(section, distance)) {
                        discardTop(section);
                    } else {
                        top.animate().translationX(0).translationY(0).rotation(0).setDuration(150).start();
                    }
                } else if (!mDragRefused && distance <= mTouchSlop) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mListener != null) mListener.swipeEnd(section(dx, dy), 0);
                    placeCards();
                }
                return true;
            default:
                return true;
        }
    }

    /** A tap on the stack is a tap on its top card. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!mCards.isEmpty() && mListener != null) {
            mListener.topCardTapped();
            return true;
        }
        return handled;
    }
}
