/*
 * Main screen: shows the current content fragment under a toolbar and a navigation drawer,
 * starting on the gallery. The drawer's item listener swaps fragments or runs actions, then closes
 * the drawer. The remove-ads item first takes its visibility from the saved preference, then from
 * billing when the activity is created, on each resume and through the callback given to the
 * billing manager, which is disposed in onDestroy.
 */
package com.telrarel.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.telrarel.app.billing.BillingManager;

public class MainActivity extends AppCompatActivity {

    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private BillingManager billingManager;

    /**
     * Starts the ads-removal purchase flow; a null result or any nonzero response code shows the
     * generic error toast, and only the three listed codes are also logged as non-fatal
     * exceptions.
     */
    private void queryPurchases() {
        billingManager.purchaseAdsRemoval(this, result -> {
            if (result == null) {
                AppUtils.showToast(getString(R.string.an_error_happened));
            } else {
                int responseCode = result.getResponseCode();
                String errorMessage;
                if (responseCode != 0) {
                    errorMessage = getString(R.string.an_error_happened);
                    AppUtils.showToast(errorMessage);
                }
                // Report unexpected billing response codes
                if (responseCode == 5
                        || responseCode == 7
                        || responseCode == -2) {
                    Crashlytics.logException(new Exception("response code is " + responseCode));
                }
            }
        });
    }

    /**
     * Stores billing's answer in preferences and sets the remove-ads item's visibility to that
     * same boolean. The answer can arrive after the activity is gone, hence the early return. An
     * IllegalStateException from the check call is swallowed, leaving the menu unchanged.
     */
    private void refreshAdsMenu() {
        try {
            billingManager.checkAdsRemoved(removed -> {
                if (isDestroyed()) {
                    return;
                }
                AppPreferences.setAdsVisible(removed);
                Menu menu = navigationView.getMenu();
                // Stops at the first item with the remove-ads id.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = navigationView.getMenu().getItem(i);
                    if (item.getItemId() == R.id.remove_ads) {
                        item.setVisible(removed);
                        break;
                    }
                }
            });
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // Adds the gallery only when the container is empty, so a fragment restored after
        // recreation is kept instead of gaining a second one on top.
        if (fragment == null) {
            fragment = GalleryFragment.newInstance();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.colorPrimaryDark);

        // Registered as a drawer listener so the toolbar icon follows the drawer; syncState in
        // onPostCreate and the config forwarding keep it in step.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);

        navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(item -> {
            // Clears every check first so that at most the item checked below stays checked.
            for (int i = 0; i < navigationView.getMenu().size(); ++i) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
            switch (item.getItemId()) {
                case R.id.home: {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, GalleryFragment.newInstance());
                    // commitNow applies the swap synchronously, before the drawer closes.
                    transaction.commitNow();
                    item.setChecked(true);
                    navigationView.setCheckedItem(R.id.home);
                    break;
                }
                case R.id.about: {
                    // Phones show About as a full content fragment; other devices show it as a
                    // floating dialog under the given tag.
                    if (getResources().getBoolean(R.bool.is_phone)) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, AboutDialogFragment.newInstance());
                        transaction.commitNow();
                        item.setChecked(true);
                        navigationView.setCheckedItem(R.id.about);
                    } else {
                        AboutDialogFragment.newInstance().show(getSupportFragmentManager(), "about_fragment_dialog_tag");
                    }
                    break;
                }
                case R.id.remove_ads: {
                    queryPurchases();
                    break;
                }
                case R.id.send_feedback: {
                    String subject = getString(R.string.sketchbook_feedback);
                    AppUtils.sendEmail(this, subject, "");
                    break;
                }
            }
            drawerLayout.closeDrawers();
            return true;
        });
        // Home starts checked, and remove-ads shows the saved preference until billing answers.
        Menu drawerMenu = navigationView.getMenu();
        drawerMenu.findItem(R.id.home).setChecked(true);

        for (int i = 0; i < drawerMenu.size(); i++) {
            MenuItem item = drawerMenu.getItem(i);
            if (item.getItemId() == R.id.remove_ads) {
                item.setVisible(AppPreferences.isAdsVisible());
                break;
            }
        }
        // The manager gets refreshAdsMenu as its callback; the direct call after it also queries
        // once right away.
        billingManager = new BillingManager(this::refreshAdsMenu);
        refreshAdsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingManager.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the toolbar's drawer button before normal menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Billing is queried again on each resume, not only at creation.
        refreshAdsMenu();
    }
}
