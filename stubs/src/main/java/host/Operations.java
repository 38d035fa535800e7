// Part of the host stand-in (no platform counterpart): runs operation K on entity E as the
// platform does. It loads the bills with the fields the registered plug-ins select, runs each
// validator (a bill with an error drops out), then the services' process, the platform's
// standard action for K and beforeCommit in one transaction, then afterProcess; handlerException
// when any of it fails. An operation of type push or pushandsave (<entity>.<op>.type) pushes
// the bills to <entity>.<op>.target (host.Push).
package host;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.ErrorLevel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class Operations {

    private Operations() {
    }

    /** Runs the operation on bills given as records or as pks. */
    public static OperationResult execute(String operateKey, String entity, Object[] billsOrPks, OperateOption option) {
        return execute(operateKey, entity, billsOrPks, option, new ArrayList<>());
    }

    /** The same, adding the bills that a push made to made. */
    static OperationResult execute(String operateKey, String entity, Object[] billsOrPks, OperateOption option,
                                   List<DynamicObject> made) {
        OperateOption options = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        String prefix = entity + "." + operateKey + ".";
        List<AbstractTmcBizOppValidator> validators = Registry.create(prefix + "validators", AbstractTmcBizOppValidator.class);
        List<AbstractTmcBizOppService> services = Registry.create(prefix + "services", AbstractTmcBizOppService.class);
        String type = Registry.get(prefix + "type") == null ? operateKey : Registry.get(prefix + "type");

        List<DynamicObject> bills = load(entity, billsOrPks, selector(validators, services), result);
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        Set<Integer> failed = new LinkedHashSet<>(Standard.check(type, extended, result));
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.setContext(entity, operateKey, options, extended);
            try {
                validator.validate(extended);
            } catch (RuntimeException e) {
                // The platform fails the operation with the exception's message as its error.
                addError(result, e);
                result.setSuccess(false);
                return finish(result);
            }
            validator.getErrors().forEach(result::addErrorInfo);
            failed.addAll(validator.getFailedIndexes());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < extended.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills.get(i));
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return finish(result);
        }
        DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
        services.forEach(service -> service.setContext(entity, operateKey, options, result));
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        boolean committed = false;
        Queue.begin();
        try {
            for (AbstractTmcBizOppService service : services) {
                service.process(dataEntities);
            }
            if (type.startsWith("push")) {
                made.addAll(List.of(Push.push(entity, dataEntities, Registry.get(prefix + "target"), options,
                    "pushandsave".equals(type))));
            } else {
                Standard.act(type, entity, dataEntities);
            }
            for (AbstractTmcBizOppService service : services) {
                service.beforeCommit(dataEntities);
            }
            committed = true;
            Queue.commit();
            for (DynamicObject bill : dataEntities) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            for (AbstractTmcBizOppService service : services) {
                service.afterProcess(dataEntities);
            }
        } catch (RuntimeException e) {
            if (!committed) {
                Store.restore(snapshot);
                Queue.rollback();
                result.getSuccessPkIds().clear();
            }
            for (AbstractTmcBizOppService service : services) {
                service.handlerException(dataEntities);
            }
            addError(result, e);
        }
        return finish(result);
    }

    /** The exception's message as an error of the operation. */
    private static void addError(OperationResult result, RuntimeException e) {
        result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(),
            ErrorLevel.Error));
    }

    private static OperationResult finish(OperationResult result) {
        StringBuilder message = new StringBuilder();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            message.append(message.length() == 0 ? "" : "\n").append(error.getMessage());
        }
        result.setMessage(message.length() == 0 ? null : message.toString());
        return result;
    }

    private static Set<String> selector(List<AbstractTmcBizOppValidator> validators,
                                        List<AbstractTmcBizOppService> services) {
        List<String> fields = new ArrayList<>();
        validators.forEach(validator -> fields.addAll(validator.getSelector()));
        services.forEach(service -> fields.addAll(service.getSelector()));
        if (fields.isEmpty()) {
            return null;
        }
        Set<String> heads = Store.heads(fields);
        heads.add("billno");
        heads.add("billstatus");
        heads.add("status");
        return heads;
    }

    private static List<DynamicObject> load(String entity, Object[] billsOrPks, Set<String> fields,
                                            OperationResult result) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : billsOrPks) {
            if (item instanceof DynamicObject) {
                bills.add((DynamicObject) item);
                continue;
            }
            DynamicObject bill = Store.load(entity, item, fields);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo(item, "The data " + item + " of " + entity + " does not exist.",
                    ErrorLevel.Error));
            } else {
                bills.add(bill);
            }
        }
        return bills;
    }
}
