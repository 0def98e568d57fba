/*
 * Shows one card full-screen. The "pos" and "userName" extras select a record straight from
 * CardManager's in-memory list, and the same fields as the gallery card view are filled from it.
 * Without extras it returns before any layout is set.
 */
package hu.miraria.guideathand.cards;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.infoathand_csit.R;

import app.settings.AppSettings;

import localization.LocalizedStrings;
import app.ui.HeaderButtons;

public class CardViewActivity extends GAHActivity {

    @Override
    protected void onCreatedDeferred() {
        GuideAtHandApplication application = (GuideAtHandApplication) getApplication();
        Intent i = getIntent();
        if (i.getExtras() == null)
            return;
        // pos is the index the list screen clicked, and it is read against manager.records. The
        // two match because CardsActivity shows the same list object the manager holds.
        int pos = i.getExtras().getInt("pos");

        CardManager manager = application.getRegistrableSingleton(CardManager.class);

        Record r = manager.records.get(pos);

        String userName = (String) i.getExtras().get("userName");

        LocalizedStrings strings = application.getRegistrableSingleton(LocalizedStrings.class);

        setContentView(createLayoutView(R.layout.cardview_full));
        ((TextView) findViewById(R.id.card_user)).setText(userName);
        ((TextView) findViewById(R.id.card_type)).setText(r.getCardType().localize(strings.getLanguage()));
        ((ImageView) findViewById(R.id.card_qrCodeImg)).setImageBitmap(r.getQrCodeImage());
        ((TextView) findViewById(R.id.card_qrCode)).setText(r.getQrCode());
        ((TextView) findViewById(R.id.card_number)).setText(String.format("%s: %s", "Kártyaszám", r.getCardNumber()));
        ((TextView) findViewById(R.id.card_validity)).setText(r.getCardValidity());

        // The validity label is set only for invalid cards; otherwise the layout's text stays.
        if (!r.isValidNow()) {
            ((TextView) findViewById(R.id.card_valid)).setText(strings.getString("Invalid"));
        }


        // The header type follows AppSettings.isGlobal, the same choice made on the list screen.
        if (AppSettings.isGlobal) {
            HeaderButtons.showGlobalRegionsHeader(this);

        } else {
            HeaderButtons.showBackHeader(this);
        }
    }
}
