/*
 * Supplies one card view per Record to a gallery. Each view shows the user name, localized card
 * type, QR image and code, card number and validity, and sets an "Invalid" label when the record
 * is not valid now. Item ids come from Record.getId, which CardManager numbers by list position.
 */
package hu.miraria.guideathand.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.infoathand_csit.R;

import java.util.List;

import localization.LocalizedStrings;

public class CardAdapter extends BaseAdapter {
    private final CardsActivity activity;
    private final List<Record> records;
    private final String userName;

    /**
     * The localized strings are taken from the application singleton when the adapter is created
     * and are used for the card type language and the "Invalid" label.
     */
    final LocalizedStrings strings =
            GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

    CardAdapter(CardsActivity activity, List<Record> records, String userName) {
        this.activity = activity;
        this.records = records;
        this.userName = userName;
    }


    @Override
    public Record getItem(int pos) {
        return records.get(pos);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public long getItemId(int pos) {
        // CardManager.attachQrCodes assigns ids 0, 1, 2… in list order, so for lists it prepared
        // the id equals the position.
        return records.get(pos).getId();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View cardView = convertView;
        // Views are filled only when newly inflated. A recycled convertView is returned unchanged,
        // with the record it was first built for.
        if (cardView == null) {
            cardView = activity.getLayoutInflater().inflate(R.layout.cardview, null);
            cardView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            cardView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            Record r = records.get(pos);

            ((TextView) cardView.findViewById(R.id.card_user)).setText(userName);
            ((TextView) cardView.findViewById(R.id.card_type)).setText(r.getCardType().localize(strings.getLanguage()));
            ((ImageView) cardView.findViewById(R.id.card_qrCodeImg)).setImageBitmap(r.getQrCodeImage());
            ((TextView) cardView.findViewById(R.id.card_qrCode)).setText(r.getQrCode());
            ((TextView) cardView.findViewById(R.id.card_number)).setText(String.format("%s: %s", "Kártyaszám", r.getCardNumber()));
            ((TextView) cardView.findViewById(R.id.card_validity)).setText(r.getCardValidity());

            // The validity label is written only for invalid cards; a valid card keeps whatever
            // text the layout gives it.
            if (!r.isValidNow()) {
                ((TextView) cardView.findViewById(R.id.card_valid)).setText(strings.getString("Invalid"));
            }
        }
        return cardView;
    }

}
