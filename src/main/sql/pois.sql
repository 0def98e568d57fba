-- pois.db asset (PoiManager): per-day view counters and the review ids. PoiStatistics is read by
-- position: id, date, then the five counters.
CREATE TABLE PoiStatistics (id INTEGER NOT NULL, date VARCHAR NOT NULL, quickView INTEGER DEFAULT 0, detailView INTEGER DEFAULT 0, openEmail INTEGER DEFAULT 0, openWeb INTEGER DEFAULT 0, openPhone INTEGER DEFAULT 0);
CREATE TABLE PoiReviews (id INTEGER PRIMARY KEY NOT NULL, dbId INTEGER DEFAULT 0);
