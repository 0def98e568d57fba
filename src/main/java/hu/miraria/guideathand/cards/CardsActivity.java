/*
 * Shows the signed-in user's cards. initContent picks one of two paths. When nothing is loaded or
 * saved, it shows the LoginForm with updateView as its listener; otherwise it calls ensureLoaded
 * and then updateView. updateView picks a display by record count: an empty message for none, a
 * gallery slider for exactly one, and a ListView with CardListAdapter for more. Clicking a valid
 * card in the list opens CardViewActivity by position. Sign-out clears the manager and restarts
 * this activity.
 */
package hu.miraria.guideathand.cards;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.guideathand.cards.model.User;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;

import app.galmelio.CardListAdapter;
import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;

public class CardsActivity extends GAHActivity {

    private String userName;

    /**
     * updateView replaces this with the manager's own list, so list positions here are positions
     * in CardManager.records.
     */
    private List<Record> records = new ArrayList<>();

    CardManager cardManager;

    final LocalizedStrings strings =
            GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

    private void onCardClick(AdapterView<?> parent, View v, int pos, long id) {
        // A click on a card that is not valid now does nothing.
        if (records.get(pos).isValidNow()) {
            Intent intent = new Intent(this, CardViewActivity.class);
            intent.putExtra("pos", pos);
            intent.putExtra("userName", userName);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreatedDeferred() {
        GuideAtHandApplication application =
                (GuideAtHandApplication) this.getApplication();

        setContentView(R.layout.cardlist);
        cardManager = application.getRegistrableSingleton(CardManager.class);
        MenuHelper.setupMenu(this, 6);

        if (AppSettings.isGlobal)
            HeaderButtons.showGlobalRegionsHeader(this);
        else
            HeaderButtons.showBackHeader(this);
    }

    @Override
    protected void initContent() {
        // The login form is shown only when no cards are in memory and none are saved. The card
        // panel and sign-out button are hidden until a login succeeds.
        if (!cardManager.isLoaded() && !cardManager.hasSavedCards()) {
            findViewById(R.id.cardlist_category_panel).setVisibility(View.GONE);
            findViewById(R.id.sign_out_button).setVisibility(View.GONE);
            findViewById(R.id.cardlist_login_container).setVisibility(View.VISIBLE);
            // LoginForm calls updateView after a sync that leaves the manager loaded.
            new LoginForm(this).setListener(this::updateView);
        } else {
            cardManager.ensureLoaded(this);
            updateView();
        }
    }

    public void onButtonSignOutClick(View v) {
        // After signOut, the activity is restarted with its own intent so initContent finds
        // nothing loaded or saved and shows the login form.
        cardManager.signOut();
        finish();
        startActivity(this.getIntent());
    }

    public void updateView() {
        // Without a user, userName keeps its earlier value, which is null on a fresh activity.
        if (cardManager.getUser() != null) {
            User user = cardManager.getUser();
            if (user != null) {
                userName = user.getLastName() + " " + user.getFirstName();
            }
        }

        Button sign_out = findViewById(R.id.sign_out_button);
        sign_out.setText(strings.getString("Logout"));
        sign_out.setOnClickListener(this::onButtonSignOutClick);
        findViewById(R.id.cardlist_login_container).setVisibility(View.GONE);
        findViewById(R.id.sign_out_button).setVisibility(View.VISIBLE);
        // records is null when no load or sync has ever succeeded; that case falls into the
        // empty-message branch.
        records = cardManager.getRecords();
        if (records == null || records.isEmpty()) {
            findViewById(R.id.cardlist_category_panel).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.cardlist_empty)).setText(strings.getString("NoResults"));
            findViewById(R.id.cardlist_empty).setVisibility(View.VISIBLE);
        } else {
            // Exactly one record is shown in the gallery slider; two or more go to the list below.
            if (records.size() == 1) {
                findViewById(R.id.cardlist_category_panel).setVisibility(View.VISIBLE);
                final CardAdapter cardAdapter = new CardAdapter(this, records, userName);
                ((GAHGallery) findViewById(R.id.cardlist_category_slider))
                        .setAdapter(cardAdapter);

                if (records.size() == 1) {
                    findViewById(R.id.cardlist_category_arrowRight).setVisibility(View.GONE);
                }

                ((GAHGallery) findViewById(R.id.cardlist_category_slider))
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            private void selectPrevious(int pos, View v) {
                                ((GAHGallery) findViewById(R.id.cardlist_category_slider))
                                        .setSelection(pos - 1);
                            }

                            private void selectNext(int pos, View v) {
                                ((GAHGallery) findViewById(R.id.cardlist_category_slider))
                                        .setSelection(pos + 1);
                            }

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, final int pos,
                                                       long id) {

                                View labelLeft =
                                        findViewById(R.id.cardlist_category_arrowLeft);
                                // The left label shows the previous card's localized type, and
                                // clicking it selects pos − 1. It is hidden on the first card.
                                if (pos > 0) {
                                    labelLeft.setVisibility(View.VISIBLE);
                                    ((TextView) labelLeft).setText(recordsOf(CardsActivity.this).get(pos-1)
                                            .getCardType().localize(strings.getLanguage()));
                                    labelLeft.setOnClickListener(v1 -> selectPrevious(pos, v1));
                                } else {
                                    labelLeft.setVisibility(View.GONE);
                                }
                                // On the last card the right arrow is hidden. Otherwise it names
                                // the next card, and clicking it selects pos + 1.
                                if (pos == cardAdapter.getCount() - 1) {
                                    findViewById(R.id.cardlist_category_arrowRight)
                                            .setVisibility(View.GONE);
                                } else {
                                    View labelRight =
                                            findViewById(R.id.cardlist_category_arrowRight);
                                    labelRight.setVisibility(View.VISIBLE);
                                    ((TextView) labelRight).setText(recordsOf(CardsActivity.this).get(pos + 1)
                                            .getCardType().localize(strings.getLanguage()));
                                    labelRight.setOnClickListener(v12 -> selectNext(pos, v12));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

            } else {
                // With more than one record, the cards are shown in a ListView whose item clicks
                // go to onCardClick.
                final CardListAdapter cardAdapter = new CardListAdapter(this, records);
                if (cardAdapter.getCount() == 0) {
                    findViewById(R.id.cardlist_empty).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.cardlist_empty)).setText(strings.getString("NoResults"));
                } else {
                    findViewById(R.id.cardlist_empty).setVisibility(View.GONE);
                    ((ListView) findViewById(R.id.cardlist_card_list)).setAdapter(cardAdapter);
                    ((ListView) findViewById(R.id.cardlist_card_list))
                            .setOnItemClickListener((parent, v, pos, id) -> this.onCardClick(parent, v, pos, id));
                }
            }
        }
    }

    /**
     * Gives the anonymous selection listener the activity's current records field, so it always
     * reads the latest list.
     */
    static List<Record> recordsOf(CardsActivity a) {
        return a.records;
    }
}
