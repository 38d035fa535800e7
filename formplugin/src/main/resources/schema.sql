-- Tables that formplugin's SQL reads, with only the columns it uses (kd.bos.db.DB runs this file)
-- the default settings (tbd_defaultset): trade type entries and their currency and market rows
CREATE TABLE T_Tbd_Default (FId BIGINT PRIMARY KEY);
CREATE TABLE T_Tbd_Default_Entrys (FEntryId BIGINT PRIMARY KEY, FId BIGINT, FTradeTypeId BIGINT);
CREATE TABLE T_Tbd_Default_SubEntrys (FEntryId BIGINT, FCurrencyId BIGINT, FMarketId BIGINT);
-- the yield curve rows of a price rule (md_pricerule)
CREATE TABLE t_tbd_pricerule_yield (FId BIGINT, FMarketId BIGINT, FType VARCHAR(20), FYieldsId BIGINT);
