/*
 * Supplies one list row per card record, in the list's order. getView reuses a recycled row only
 * when the row's tag holds the same record id; otherwise it inflates a fresh row from the layout
 * and tags it. It then fills the row with a QR-code image, the card type text in the localizer's
 * current language, the card number and the validity text. It adds an "Invalid" label when the
 * record is not valid at this moment. The localizer comes from the application's singleton
 * registry when the adapter is created.
 */
package app.galmelio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.infoathand_csit.R;

import java.util.List;

/**
 * an adapter for listing card items.
 */
public class CardListAdapter extends BaseAdapter {
    final LocalizedStrings localizer = GuideAtHandApplication.getInstance().<LocalizedStrings>getRegistrableSingleton(LocalizedStrings.class);

    /** the currently active activity */
    private final Activity activity;

    /** list of cards to show */
    private final List<Record> records;

    public CardListAdapter(Activity activity, List<Record> records){
        this.activity = activity;
        this.records = records;
    }
    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are list positions, not record ids, so they shift whenever the list order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Record record = records.get(position);

        // if the view has not been recycled
        if(convertView == null || ((Number) convertView.getTag()).longValue() != record.getId()){
            // make a clone based on the XML prototype
            convertView = ViewUtils.inflateScaled(activity, R.layout.cardlist_item);
            // The tag is stored as a Long so the reuse check can cast it to Number and compare it
            // with the record id. A row tagged with another record's id is replaced, never
            // refilled.
            convertView.setTag(Long.valueOf(record.getId()));
        }

        // image
        {
            final ManagedImageView imageView = (ManagedImageView) convertView.findViewById(R.id.cardlist_item_image);
            // The QR bitmap is built again on every call, at 57 by 62, even for a reused row.
            imageView.setImageBitmap(record.createScaledQrCode(57, 62));
        }
        // title
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.cardlist_item_title);
            // The card type is localized with whatever language the localizer reports at bind
            // time, so a language change shows on the next bind.
            textView.setText(record.getCardType().localize(localizer.getLanguage()));
        }

        // id
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.cardlist_item_id);
            textView.setText(record.getCardNumber());
        }

        // validity
        {
            final TextView textView = (TextView) convertView.findViewById(R.id.cardlist_item_validity);
            textView.setText(record.getCardValidity());
        }

        // valid
        if (!record.isValidNow()) {
            // Only invalid records touch this label. For valid ones it keeps the layout's text, or
            // whatever an earlier bind of the same record id set.
            final TextView textView = (TextView) convertView.findViewById(R.id.cardlist_item_valid);
            textView.setText(localizer.getString("Invalid"));
        }

        return convertView;
    }
}
