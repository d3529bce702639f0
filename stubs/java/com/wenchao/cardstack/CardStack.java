/*
 * Stand-in for com.wenchao.cardstack.CardStack (the card stack view library, not served on any
 * registry). Written from RadarUserStack's calls only: a stack of cards from an ArrayAdapter whose
 * top card can be dragged away, tapped, or discarded by code.
 */
package com.wenchao.cardstack;

import android.content.Context;
import android.util.AttributeSet;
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
    private int mIndex;
    /** Card views shown, top card first; card i shows adapter position mIndex + i. */
    private final List<View> mCards = new ArrayList<>();

    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging;

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The cards below the top one peek out below it, as RadarUserStack's gravity asks. */
    @Override
    public void setGravity(int gravity) {
    }

    public void setContentResource(int layoutId) {
        mContentResource = layoutId;
    }

    public void setStackMargin(int margin) {
        mStackMargin = margin;
    }

    public void setListener(CardEventListener listener) {
        mListener = listener;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        mAdapter = adapter;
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
        mListener.discarded(index, direction);
    }

    /** Adds cards below the stack until VISIBLE_CARDS are shown or the adapter runs out. */
    private void fill() {
        while (mCards.size() < VISIBLE_CARDS && mIndex + mCards.size() < mAdapter.getCount()) {
            View content = LayoutInflater.from(getContext()).inflate(mContentResource, this, false);
            View v = mAdapter.getView(mIndex + mCards.size(), content, this);
            addView(v, 0);
            mCards.add(v);
        }
        placeCards();
    }

    private void placeCards() {
        for (int i = 0; i < mCards.size(); i++) {
            View v = mCards.get(i);
            v.setTranslationX(0);
            v.setTranslationY(i * mStackMargin);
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
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && distance > mTouchSlop) {
                    mDragging = mListener.swipeStart(section(dx, dy), distance);
                    top.animate().cancel();
                }
                if (mDragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(getWidth() > 0 ? 15 * dx / getWidth() : 0);
                    mListener.swipeContinue(section(dx, dy), dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    int section = section(dx, dy);
                    if (mListener.swipeEnd(section, distance)) {
                        discardTop(section);
                    } else {
                        top.animate().translationX(0).translationY(0).rotation(0).setDuration(150).start();
                    }
                } else if (distance <= mTouchSlop) {
                    performClick();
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
        if (!mCards.isEmpty()) {
            mListener.topCardTapped();
            return true;
        }
        return handled;
    }
}
