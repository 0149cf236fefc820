/*
 * Concrete OnResumeActivity. It reads the flow type extra and requests a window with no title and
 * with action-mode overlay, then inflates activity_on_resume after the parent onCreate. Each
 * setContentView binds the four views, hooks the continue caption to captionContinueClicked and
 * runs onInit. The nested intent builder puts the flow type in as a serializable extra and starts
 * the screen for a result from a context or a support fragment.
 */
package com.zalnelia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalnelia.lib.baseapp.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import zalnelia.adsbase.base.InterstitialFlowType;

public final class OnResumeActivity_ extends OnResumeActivity implements BeanHolder, HasViews, OnViewChangedListener {

    public static final String FLOW_TYPE_EXTRA = "flowType";

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
        // Window features are requested before any content is set, which
        // supportRequestWindowFeature requires.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ and the parent onCreate run. setContentView
        // below still notifies, because it uses the instance notifier directly.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so the view fields are still null while the
        // parent's onCreate runs.
        setContentView(R.layout.activity_on_resume);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Triggers onViewChanged, which binds the views and runs onInit.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootLayout = (ConstraintLayout) hasViews.internalFindViewById(R.id.rootLayout);
        title = (TextView) hasViews.internalFindViewById(R.id.title);
        desc = (TextView) hasViews.internalFindViewById(R.id.desc);
        captionContinue = (TextView) hasViews.internalFindViewById(R.id.captionContinue);
        // The click listener is attached only when the layout contains the caption view.
        if (captionContinue != null) {
            captionContinue.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View view) {
                    captionContinueClicked();
                }
            });
        }
        onInit();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // If the extra is absent, flowType stays null and is passed to InterstitialManager as
        // null.
        if (extras_ != null) {
            if (extras_.containsKey(FLOW_TYPE_EXTRA)) {
                flowType = (InterstitialFlowType) extras_.getSerializable(FLOW_TYPE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads flowType again whenever a new intent replaces the current one.
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<OnResumeActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OnResumeActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OnResumeActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the fragment first, then an Activity context with the request code and
            // lastOptions. A plain Context starts the activity without a result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public OnResumeActivity_.IntentBuilder_ flowType(InterstitialFlowType flowType) {
            // The literal key equals FLOW_TYPE_EXTRA, which is the key injectExtras_ reads back.
            return super.extra("flowType", flowType);
        }

    }
}
