-- The quick-quote database that QQDataBaseHelper copies from the asset QQAndroid.
-- The build runs this script through sqlite3 into target/assets/QQAndroid.
-- Only the tables and columns its queries read, with a few sample rows.

PRAGMA user_version = 29;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE QQ_State (
    State        TEXT,
    Revision     INTEGER,
    AllowSameSex INTEGER,
    CountryCode  INTEGER,
    startDate    TEXT,
    endDate      TEXT
);
INSERT INTO QQ_State VALUES ('GA', 4, 1, 1, '2010-01-01', '2099-12-31');
INSERT INTO QQ_State VALUES ('NY', 4, 1, 1, '2010-01-01', '2099-12-31');
INSERT INTO QQ_State VALUES ('WV', 4, 1, 1, '2010-01-01', '2099-12-31');
INSERT INTO QQ_State VALUES ('TX', 5, 1, 1, '2010-01-01', '2099-12-31');
INSERT INTO QQ_State VALUES ('ON', 4, 1, 2, '2010-01-01', '2099-12-31');
INSERT INTO QQ_State VALUES ('FL', 3, 1, 1, '2000-01-01', '2009-12-31');

CREATE TABLE QQ_Products (
    ProductID      INTEGER,
    Description    TEXT,
    MinAge         INTEGER,
    MaxAge         INTEGER,
    RateID         INTEGER,
    ProductTerm    INTEGER,
    ProductGroup   INTEGER,
    Revision       INTEGER,
    CommissionRate TEXT
);
-- product group 2: term products; product group 1: permanent products
INSERT INTO QQ_Products VALUES (101, 'Term 30', 18, 50, 1, 30, 2, 4, 'A');
INSERT INTO QQ_Products VALUES (102, 'Term 20', 18, 60, 2, 20, 2, 4, 'A');
INSERT INTO QQ_Products VALUES (185, 'Term 10 Plus', 18, 70, 3, 10, 2, 4, 'B');
INSERT INTO QQ_Products VALUES (201, 'Whole Life', 18, 70, 4, 99, 1, 4, 'C');
INSERT INTO QQ_Products VALUES (202, 'Whole Life Plus', 18, 70, 4, 99, 1, 4, 'C');
INSERT INTO QQ_Products VALUES (101, 'Term 30', 18, 50, 1, 30, 2, 5, 'A');
INSERT INTO QQ_Products VALUES (102, 'Term 20', 18, 60, 2, 20, 2, 5, 'A');

-- yearly rates per unit (one unit is $1,000) for issue ages 18 to 70
CREATE TABLE qq_Rates (
    RateID           INTEGER,
    IssueAge         INTEGER,
    MinimumUnits     INTEGER,
    MaximumUnits     INTEGER,
    PrefPlusRate     REAL,
    PrefPlusWPRate   REAL,
    PrefRate         REAL,
    PrefWPRate       REAL,
    NonTobaccoRate   REAL,
    NonTobaccoWPRate REAL,
    TobaccoRate      REAL,
    TobaccoWPRate    REAL,
    SelectRate       REAL,
    SelectWPRate     REAL
);
WITH RECURSIVE ages(age) AS (SELECT 18 UNION ALL SELECT age + 1 FROM ages WHERE age < 70),
     plans(RateID, base) AS (VALUES (1, 0.60), (2, 0.45), (3, 0.35), (4, 4.00))
INSERT INTO qq_Rates
SELECT RateID, age, 1, 9999,
       round(base + age * 0.020, 4), round(0.05 + age * 0.002, 4),
       round(base + age * 0.025, 4), round(0.06 + age * 0.002, 4),
       round(base + age * 0.030, 4), round(0.07 + age * 0.002, 4),
       round(base + age * 0.060, 4), round(0.10 + age * 0.003, 4),
       round(base + age * 0.022, 4), round(0.05 + age * 0.002, 4)
FROM ages, plans;

-- commission percents by title: 1 Rep, 14 Srp, 2 Dis, 3 Div, 4 Reg, 7 Rvp
CREATE TABLE QQ_Commission_Schedule (
    RateFile            TEXT,
    TitleID             INTEGER,
    CompensationPercent REAL,
    MinimumAge          INTEGER,
    MaximumAge          INTEGER,
    MinimumUnits        INTEGER,
    MaximumUnits        INTEGER,
    startDate           TEXT,
    endDate             TEXT
);
WITH files(RateFile, step) AS (VALUES ('A', 0), ('B', -5), ('C', -10), ('E', 0)),
     titles(TitleID, percent) AS (VALUES (1, 25), (14, 30), (2, 35), (3, 40), (4, 45), (7, 50))
INSERT INTO QQ_Commission_Schedule
SELECT RateFile, TitleID, percent + step, 0, 99, 1, 9999, '2010-01-01', '2099-12-31'
FROM files, titles;
