/*
 * Runs the organization-unit duty sync for one view on a separate thread, guarded by a distributed
 * lock named after the view number. The caller's RequestContext is installed at the start so the
 * work runs as that caller. The outcome is written under the key "bizsave" in the page cache of
 * the given page id, as "success" or "fail".
 */
package kd.tmc.fbd.formplugin.companysys;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.org.model.OrgParam;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;

public class CompanySysViewSaveTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CompanySysViewSaveTask.class);

    private RequestContext rc;
    private String pageId;
    private String viewNumber;
    private List<Tuple<Integer, OrgParam>> addParams;
    private List<OrgParam> delParams;

    /**
     * Maximum wait in milliseconds for the per-view lock before the task gives up and records
     * "fail".
     */
    private static final long LOCK_TRY_TIME = 5000;

    public CompanySysViewSaveTask(RequestContext rc, String pageId, String viewNumber, List<Tuple<Integer, OrgParam>> addParams, List<OrgParam> delParams) {
        this.rc = rc;
        this.pageId = pageId;
        this.viewNumber = viewNumber;
        this.addParams = addParams;
        this.delParams = delParams;
    }

    @Override
    public void run() {
        logger.info("start CompanySysViewSaveTask pageId {}",pageId);
        RequestContext.copyAndSet(rc);
        PageCache pageCache = new PageCache(pageId);
        // Each view number has its own lock, so two saves of the same view never run the sync at
        // the same time, while different views can run in parallel.
        try (DLock lock = DLock.create("tmc/fbd/view/" + viewNumber).fastMode()) {
            if (lock.tryLock(LOCK_TRY_TIME)) {
                CompanySysViewHelper.syncOrgUnitDuty(delParams, addParams);
                logger.info("CompanySysViewSaveTask result success");
                pageCache.put("bizsave","success");
            } else {
                logger.error("CompanySysViewSaveTask lock fail");
                pageCache.put("bizsave","fail");
            }
        } catch (Exception e) {
            logger.error("execOperate fail", e);
            pageCache.put("bizsave","fail");
        }
    }
}
