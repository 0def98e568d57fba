package session;

import java.util.List;

import hu.miraria.guideathand.cards.model.Record;

/**
 * The card service's answer to api/profile/cards: {"records":[Record, ...]}, read with Gson.
 */
public class CardProfile {
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }
}
