-- maps.db asset (MapManager): the map list. MapManager's ALTERs add file and map_date on the first
-- open, then sync the rows from maps.gh. Columns of maps are read by position.
CREATE TABLE maps (id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), state INTEGER DEFAULT 3, icon VARCHAR(255), size INTEGER DEFAULT 0, url VARCHAR(1024), tile_set INTEGER DEFAULT 0, progress INTEGER DEFAULT 0);
CREATE TABLE map_names (id VARCHAR(255), lang VARCHAR(16), name VARCHAR(255));
CREATE TABLE bounds (id VARCHAR(255), zoom INTEGER, minx INTEGER, maxx INTEGER, miny INTEGER, maxy INTEGER);
