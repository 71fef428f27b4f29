package com.norsatix.android.interfaces;

/** Implemented by the main activity, which owns the options menu. */
public interface MenuPresenter {
}
