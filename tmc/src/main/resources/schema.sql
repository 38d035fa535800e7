-- Tables of the surety bill upgrade (SuretyBillUpgradeService), only the columns its SQL uses.
create table t_fbd_suretybill (fid bigint primary key);
create table t_fbd_suretybill_e (fid bigint, fentryid bigint, fdebtbillid bigint,
    fbizno varchar(100), fdebtcurrencyid bigint, fcreditcurrencyid bigint, freleasecreditamt decimal(23, 10),
    fappendamt decimal(23, 10));
create table t_fbd_surety_append (fid bigint primary key, forgid bigint, fbizdate date);
