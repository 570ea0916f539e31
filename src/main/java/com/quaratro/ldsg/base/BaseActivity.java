/*
 * Subclasses can find their views inside setupView(), because setContentView has already run by
 * then; context refers to the activity itself, for code that needs an AppCompatActivity.
 */
package com.quaratro.ldsg.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the content view from getLayoutResource() and hands over to setupView().
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected AppCompatActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutResource());
        setupView(savedInstanceState);
    }

    protected abstract int getLayoutResource();

    public abstract void setupView(Bundle savedInstanceState);

    protected abstract String getLogTag();
}
