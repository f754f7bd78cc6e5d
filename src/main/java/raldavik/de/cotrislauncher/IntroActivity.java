/*
 * Slide-based intro built on AppIntro. It shows one of three slide sets, chosen from the
 * Configuration singleton: custom tutorial slides, the built-in email and portal tutorials when no
 * configuration part is active, or the active part's own tutorial fragments. isIntro records which
 * kind of run this is and controls the bar colours and how finishing behaves. An intro run just
 * closes, while a part tutorial ends by opening a registration notice whose result decides between
 * RegisterActivity and MainActivity.
 */
package raldavik.de.cotrislauncher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

import raldavik.de.cotrislauncher.util.Configuration;
import raldavik.de.cotrislauncher.util.NotificationActivity;

import java.util.List;

public class IntroActivity extends AppIntro {
    public boolean isIntro = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title and fullscreen window settings come before super.onCreate because window
        // features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // Hide action bar

        if (Configuration.getInstance().customTutorialSlides != null) {
            for (Fragment f : Configuration.getInstance().customTutorialSlides)
                addSlide(f);
            isIntro = true;
        } else if (Configuration.getInstance().currentConfigurationPart == null) {
            this.isIntro = true;
            // The email slide is added only when the user is already registered, for example after
            // a successful password-reset request; the portal slide is added on every such run.
            if (Configuration.getInstance().isRegistered)
                addSlide(AppIntroFragment.newInstance(getString(R.string.email_tutorial_title), getString(R.string.email_tutorial_description), R.drawable.ic_success, getResources().getColor(R.color.raldavikColorBlue)));
            addSlide(AppIntroFragment.newInstance(getString(R.string.portal_tutorial_title), getString(R.string.portal_tutorial_description), R.drawable.portal_tutorial, getResources().getColor(R.color.raldavikColorBlue)));
        } else {
            // A null list means the part has no tutorial slides. The activity adds one blank slide
            // and opens the registration notice, whose result closes it.
            List<Fragment> list = Configuration.getInstance().currentConfigurationPart.getTutorialFragments(this);
            if (list != null)
                for (Fragment f : list)
                    addSlide(f);
            else {
                addSlide(AppIntroFragment.newInstance("", "", 0, 0));
                showMessage();
            }
        }
        int nothing = getResources().getColor(R.color.ColorTransparent);
        // Part tutorials get the two hex colours for bar and separator, while intro runs make the
        // bar, separator and indicators transparent.
        if (!isIntro) {
            setBarColor(Color.parseColor("#10283E"));
            setSeparatorColor(Color.parseColor("#4EBAAD"));
        } else {
            setBarColor(nothing);
            setSeparatorColor(nothing);
            setIndicatorColor(nothing, nothing);
        }
        setDoneText(getResources().getString(R.string.ok_read_title));
        showSkipButton(false);
        setProgressButtonEnabled(true);
        setVibrate(true);
        setVibrateIntensity(30);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 from the notice leads to registration; any other code, including a
        // cancelled notice, continues to MainActivity.
        if (resultCode == 2) {
            Intent i = new Intent(this, RegisterActivity.class);
            startActivity(i);
            finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // Back from a part tutorial still lands on MainActivity, while back from an intro run only
        // closes this screen.
        if (!isIntro) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Closes every activity in this task, not just the intro.
        finishAffinity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        if (!isIntro) {
            // Part tutorials end with the registration notice instead of closing; onActivityResult
            // handles its outcome.
            showMessage();
        } else {
            finish();
        }
    }

    /**
     * Request code 1 is not checked in onActivityResult, where only the result code decides.
     */
    private void showMessage() {
        Intent ni = new Intent(this, NotificationActivity.class);
        ni.putExtra("duration", 0);
        ni.putExtra("icon", R.drawable.standard_30days);
        ni.putExtra("theme", true);
        ni.putExtra("message", getString(R.string.register_now_30_days));
        ni.putExtra("size", 40);
        ni.putExtra("button", 1);
        startActivityForResult(ni, 1);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
