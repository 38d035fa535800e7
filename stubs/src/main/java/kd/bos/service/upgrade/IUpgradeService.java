// Stand-in of the platform's upgrade hook: run before an upgrade's SQL file, it reports its result.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
