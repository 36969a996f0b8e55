/*
 * Backs the form for editing one scene parameter: its number, name, type and the settings for that
 * type. The opener's custom parameters fill the form in afterCreateNewData and afterBindData.
 * propertyChanged switches the visible panels and resets the field entry when the business object
 * changes. The "importfield" operation opens the brm_sceneparamprop picker, and closedCallBack
 * rebuilds the field entry from what it returns. On save, beforeDoOperation runs its checks in a
 * fixed order and cancels at the first failure; afterDoOperation then builds a fresh object and
 * returns it to the parent. The page cache key "dynprop", written in afterBindData, is read back
 * by validEnabledScene as the original field list.
 */
package kd.hr.brm.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.hr.brm.business.util.SceneParamRefTool;
import kd.hr.brm.business.web.PolicyServiceHelper;
import kd.hr.brm.common.constants.SceneConstants;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.formplugin.util.OperateLogUtil;
import kd.hr.hbp.business.service.ruleengine.RuleEngineValidatorService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

/**
 * Listens for F7 selection only on the two basedata controls registered in registerListener, so
 * beforeF7Select sees events from those fields alone.
 */
public class SceneParamsPlugin extends HRCoreBaseList implements SceneConstants, BeforeF7SelectListener {

    /**
     * Reserved literals that a parameter number may not equal. The match is exact and
     * case-sensitive, so "TRUE" or "trueFlag" pass this check.
     */
    private final Set<String> specialParamNum = Stream.of("true","false","null").collect(Collectors.toSet());
    /**
     * Passed unchanged as the "extCloudId" custom parameter to every F7 list opened from
     * paramsobject or basedatafield.
     */
    private static String SYS_CLOUD_ID = "83bfebc800000bac,0QLCSO6KKZC9";
    /**
     * Entry that holds the fields of the chosen business object, one row per field number.
     */
    private static String DYNAMICOBJECT_ENTRY_FIELD = "entryentity";
    /**
     * Entry that holds the title/value rows of an ENUM parameter.
     */
    private static String COMBO_ENTRY_FIELD = "entryentity1";
    @Override
    public void afterCreateNewData(EventObject evt) {

        // The index is copied only when the opener sends openType "ADD", so opening an existing
        // parameter never overwrites its stored index.
        Object index = getView().getFormShowParameter().getCustomParam("index");
        String openType = (String)getView().getFormShowParameter().getCustomParam("openType");
        if(StringUtils.equals(openType,"ADD")){
            getModel().setValue("index",index);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {

        super.afterBindData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A non-null entryName means the opener passed a parameter's values to show. Without it,
        // only the STRING layout is applied and no fields are filled.
        if(null != parameter.getCustomParam("entryName")) {
            this.getModel().setValue("number", parameter.getCustomParam("number"));
            this.getModel().setValue("name", parameter.getCustomParam("name"));
            String paramType = (String) parameter.getCustomParam("paramstype");
            this.getModel().setValue("paramstype", paramType);

            if (HRStringUtils.equals(paramType, ParamTypeEnum.DYNAMICOBJECT.getValue())) {
                getModel().setValue("paramsobject", parameter.getCustomParam("paramsobject"));
                if (isSceneInput()) {
                    // Tree level is kept only on the brm_sceneinput form; output forms never store
                    // it.
                    getModel().setValue("treelv", parameter.getCustomParam("treelv"));
                }

                String dynProp = (String) parameter.getCustomParam("dynprop");
                List<Map<String, String>> maps;
                // When the opener sends no field list, one is built from the entity metadata and
                // cached. validEnabledScene later reads this cached list as the "original" fields.
                if (StringUtils.isEmpty(dynProp)) {
                    maps = genDynPropList();
                    getPageCache().put("dynprop", SerializationUtils.toJsonString(maps));
                } else {
                    maps = SerializationUtils.fromJsonStringToList(dynProp, Map.class);
                }
                setDynamicFieldEntry(maps);
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.BASEDATA.getValue())) {
                getModel().setValue("basedatafield", parameter.getCustomParam("paramsobject"));
                // The flag arrives as a string; only "1" gives true, and any other value,
                // including null, gives false.
                getModel().setValue("multiple", "1".equals(parameter.getCustomParam("multiple")));
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.ENUM.getValue())) {
                getModel().setValue("multiple", "1".equals(parameter.getCustomParam("multiple")));
                String comboField = (String) parameter.getCustomParam("combofield");
                setComboFieldEntry(SerializationUtils.fromJsonStringToList(comboField, EnumInfo.class));
            } else if (HRStringUtils.equals(paramType, ParamTypeEnum.DATE.getValue())) {
                getModel().setValue("dateformat", parameter.getCustomParam("dateformat"));
            }

            setParamsTypeObjectVisible(paramType);
        } else {
            setParamsTypeObjectVisible(ParamTypeEnum.STRING.getValue());
        }

        // 系统预置对编号和参数类型编辑锁死
        if(HRStringUtils.equals(Boolean.TRUE.toString(),(String) parameter.getCustomParam("isSys"))){
            this.getView().setEnable(false, new String[]{"number","paramstype","paramsobject","basedatafield","multiple","dateformat"});
        }
        // Clears the changed flag so the values filled in programmatically above are not treated
        // as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Each save check shows a tip, writes a log, cancels the operation and returns, so only
        // the first failing check is reported.
        if(StringUtils.equalsIgnoreCase("save",key)){

            // The reference check runs first; when it fails, validEnabledScene has already
            // cancelled args, so this only returns.
            if(!validEnabledScene(args)){
                return;
            }
            // Set before the remaining checks, so the flag is in the cache even when a later check
            // cancels the save.
            getPageCache().put("needcallback", "true");
            String paramNum = (String)this.getModel().getValue("number");
            if(HRStringUtils.isEmpty(paramNum)){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("请按要求填写参数标识。","SceneParamsPlugin_0","hrmp-brm-formplugin"));
                args.setCancel(true);
                return;
            }

            if(!RuleEngineValidatorService.validateParamCode(paramNum)){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("参数标识不合法，请使用字母、数字、下划线组成，且不能以数字开头。","SceneParamsPlugin_1","hrmp-brm-formplugin"));
                args.setCancel(true);
                return;
            }

            // validateParamCodeForSpecialNum returns true for a reserved word, so true here means
            // the number is rejected.
            if(validateParamCodeForSpecialNum(paramNum)){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("参数标识不允许包含特殊关键字：%s。", "SceneParamsPlugin_2", "hrmp-brm-formplugin"),paramNum);
                args.setCancel(true);
                return;
            }

            // validateRepeatParamNumber returns true when the number is not in the opener's list,
            // so false means a duplicate.
            if(!validateRepeatParamNumber(paramNum)){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("参数标识已存在，请修改。","SceneParamsPlugin_3","hrmp-brm-formplugin"));
                args.setCancel(true);
                return;
            }

            String paramsType = (String) this.getModel().getValue("paramstype");
            if(HRStringUtils.equals(paramsType,ParamTypeEnum.DYNAMICOBJECT.getValue())){
                if(this.getModel().getValue("paramsobject") == null){
                    OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("请按要求填写业务对象。", "SceneParamsPlugin_4", "hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection colls = this.getModel().getEntryEntity(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);
                // A DYNAMICOBJECT parameter must have at least one imported field row besides the
                // chosen object.
                if(colls.size() == 0){
                    OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("请导入业务对象字段。", "SceneParamsPlugin_11", "hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            if(HRStringUtils.equals(paramsType,ParamTypeEnum.BASEDATA.getValue())){
                if(this.getModel().getValue("basedatafield") == null) {
                    OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("请按要求填写基础资料。", "SceneParamsPlugin_5", "hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            if(HRStringUtils.equals(paramsType,ParamTypeEnum.ENUM.getValue())){
                // Collects the combo rows in entry order. Rows with an empty title or value stop
                // the save, and a row equal by contains to an earlier one is rejected as a repeat.
                List<EnumInfo> enumList = Lists.newArrayListWithCapacity(10);
                DynamicObjectCollection colls = getModel().getEntryEntity(SceneParamsPlugin.COMBO_ENTRY_FIELD);
                for(DynamicObject dy : colls){
                    String comboTitle = dy.getString("combotitle");
                    String comboValue = dy.getString("combovalue");
                    if(StringUtils.isEmpty(comboValue) || StringUtils.isEmpty(comboTitle)) {
                        OperateLogUtil.showTipAndWriteLog(this.getView(), args, new MultiLangEnumBridge("请按要求填写下拉项。", "SceneParamsPlugin_8", "hrmp-brm-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    EnumInfo info = new EnumInfo(comboTitle, comboValue);
                    if (enumList.contains(info)) {
                        OperateLogUtil.showTipAndWriteLog(this.getView(), args, new MultiLangEnumBridge("下拉标题重复。", "SceneParamsPlugin_9", "hrmp-brm-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    enumList.add(info);
                }
                // The serialized list is stored in combofield so that afterDoOperation can copy it
                // into the returned object.
                this.getModel().setValue("combofield",SerializationUtils.toJsonString(enumList));
            }
            // The name check runs last, so it only cancels and needs no return. It compares the
            // name's value in the current locale.
            if(!validateRepeatParamName(((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue())){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("参数名称已存在，请修改。","SceneParamsPlugin_6","hrmp-brm-formplugin"));
                args.setCancel(true);
            }
        } else if(StringUtils.equalsIgnoreCase("importfield", key)){
            // Importing fields needs a selected business object whose dentityid is non-empty,
            // because that id is what the picker loads fields from.
            DynamicObject dy = (DynamicObject)this.getModel().getValue("paramsobject");
            if(null == dy || StringUtils.isEmpty(dy.getString("dentityid"))){
                OperateLogUtil.showTipAndWriteLog(this.getView(),args, new MultiLangEnumBridge("请先选择业务对象。", "SceneParamsPlugin_10", "hrmp-brm-formplugin"));
                args.setCancel(true);
                return;
            }
            openBasePropertyRef(dy.getString("dentityid"));
        }
    }

    /**
     * Opens the brm_sceneparamprop picker as a modal. Input forms pass their stored tree level and
     * show the level selector; output forms always pass "2" with the selector hidden. The current
     * rows go along as "value", and the callback's action id matches the check in closedCallBack.
     */
    private void openBasePropertyRef(String entityId) {
        boolean input = isSceneInput();
        String treeLv = input ? this.getModel().getDataEntity().getString("treelv") : "2";
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("brm_sceneparamprop");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setHasRight(true);
        fsp.setCustomParam("entityId", entityId);
        fsp.setCustomParam("treelv", treeLv);
        fsp.setCustomParam("showTreeLv", input);
        fsp.setCustomParam("value", getRefPropsList());
        fsp.setCloseCallBack(new CloseCallBack(this,"brm_sceneparamprop"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // A null return, as when the picker closes without confirming, leaves the entry and tree
        // level unchanged.
        if(StringUtils.equals("brm_sceneparamprop",closedCallBackEvent.getActionId()) && null != closedCallBackEvent.getReturnData()){
            Map<String,Object> returnData = (Map)SerializationUtils.fromJsonString((String)closedCallBackEvent.getReturnData(),Map.class);
            if(isSceneInput()){
                getModel().setValue("treelv", returnData.get("treelv"));
            }
            // refProps uses the same Name/fName/fDName map shape that getRefPropsList produces, so
            // setDynamicFieldEntry can merge it with the existing rows.
            setDynamicFieldEntry((List)returnData.get("refProps"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Builds a new instance of the form's entity type rather than returning the model's own
        // entity. Only the fields for the current type are set, and the rest keep their defaults.
        if(StringUtils.equalsIgnoreCase("save",key)){
            DynamicObjectType mainType = this.getModel().getDataEntity().getDataEntityType();
            DynamicObject sceneDy = (DynamicObject)mainType.createInstance();
            String type = (String)this.getModel().getValue("paramstype");
            sceneDy.set("number", this.getModel().getValue("number"));
            sceneDy.set("name", this.getModel().getValue("name"));
            sceneDy.set("paramstype", type);

            if(HRStringUtils.equals(ParamTypeEnum.DYNAMICOBJECT.getValue(),type)){
                sceneDy.set("paramsobject", getModel().getValue("paramsobject"));
                // The field list is re-serialized from the entry rows, so deletions and renames
                // made in the grid are carried back.
                sceneDy.set("dynprop", SerializationUtils.toJsonString(getRefPropsList()));
                if (isSceneInput()) {
                    sceneDy.set("treelv", getModel().getValue("treelv"));
                }
                // Only DYNAMICOBJECT parameters can get the presetisedit flag.
                setPresetIsEdit(sceneDy);
            } else if(HRStringUtils.equals(ParamTypeEnum.BASEDATA.getValue(),type)){
                sceneDy.set("basedatafield", getModel().getValue("basedatafield"));
                sceneDy.set("multiple", getModel().getValue("multiple"));
            } else if(HRStringUtils.equals(ParamTypeEnum.ENUM.getValue(),type)){
                sceneDy.set("combofield",getModel().getValue("combofield"));
                sceneDy.set("multiple", getModel().getValue("multiple"));
            } else if (HRStringUtils.equals(ParamTypeEnum.DATE.getValue(),type)){
                sceneDy.set("dateformat",getModel().getValue("dateformat"));
            }
            this.getView().returnDataToParent(sceneDy);
        }
        // Reset for every operation, not just save, so completed operations never leave the form
        // marked dirty.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置系统预置参数是否是编辑状态;
     */
    private void setPresetIsEdit(DynamicObject sceneParamDy) {
        boolean isSysPreset = HRStringUtils.equals(Boolean.TRUE.toString(),(String) getView().getFormShowParameter().getCustomParam("isSys"));
        if(!isSysPreset){
            // 不是预置参数直接返回;
            return;
        }
        // 只比较业务对象字段与预置字段是否一致;
        String originDynProp = (String) getView().getFormShowParameter().getCustomParam("dynprop");
        // Fields are compared by number only ("Name" here, "fieldnumber" in the entry); order and
        // display names are ignored. Example: original [a, b], current [a, b, c] flags the
        // parameter because c is new.
        List<Map<String, String>> originDynPropMap = SerializationUtils.fromJsonStringToList(originDynProp, Map.class);
        List<String> originDynPropList = originDynPropMap.stream().map(map -> map.get("Name")).collect(Collectors.toList());
        List<String> curDynPropList = getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD)
                .stream().map(dy -> dy.getString("fieldnumber")).collect(Collectors.toList());
        if(!originDynPropList.containsAll(curDynPropList)){
            // 当前字段包含预置之外的字段，视为已编辑;
            sceneParamDy.set("presetisedit",true);
            return;
        }
        // 输入参数删减了预置字段，也视为已编辑;
        String entryName = (String) getView().getFormShowParameter().getCustomParam("entryName");
        // Removals are flagged only for input parameters; with original [a, b] and current [a], an
        // input parameter is flagged, while an output one is not flagged here.
        if(HRStringUtils.equals(entryName,"sceneinputparams") && !curDynPropList.containsAll(originDynPropList)){
            sceneParamDy.set("presetisedit",true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {

        String prop = evt.getProperty().getName();
        if(HRStringUtils.equals("paramstype",prop)){
            ChangeData[] changeSet = evt.getChangeSet();
            // The new type is read from the first changed row's data entity, not from the model.
            DynamicObject dobj = changeSet[0].getDataEntity();
            String type = dobj.getString("paramstype");
            setParamsTypeObjectVisible(type);
        } else if(HRStringUtils.equals("paramsobject",prop)){
            DynamicObject object = (DynamicObject)getModel().getValue("paramsobject");
            OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
            // The object's name fills the parameter name only when the name is still empty, so a
            // name the user typed is kept.
            if(object != null && (name == null || HRStringUtils.isEmpty(name.getLocaleValue()))){
                ILocaleString localeString = object.getLocaleString("name");
                if(null != localeString){
                    getModel().setValue("name", new LocaleString(localeString.getLocaleValue()));
                }
            }
            // The field rows belonged to the previous object, so they are cleared whenever the
            // object changes, including when it is cleared.
            getModel().deleteEntryData(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);
            getView().updateView(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);
        }
    }

    /**
     * Shows each type's panel only for that type, and shows "multiple" for both BASEDATA and ENUM.
     * The mandatory flags on entry columns follow the same type, so the columns of a hidden entry
     * are not required.
     */
    private void setParamsTypeObjectVisible(String type){

        boolean isEnum = HRStringUtils.equals(ParamTypeEnum.ENUM.getValue(),type);
        boolean isBaseData = HRStringUtils.equals(ParamTypeEnum.BASEDATA.getValue(),type);
        boolean isDynamicObject = HRStringUtils.equals(ParamTypeEnum.DYNAMICOBJECT.getValue(),type);
        this.getView().setVisible(isDynamicObject,new String[]{"paramsobject","propertyap"});
        this.getView().setVisible(isBaseData,new String[]{"basedatafield"});
        this.getView().setVisible(isEnum,new String[]{"comboap"});
        this.getView().setVisible(isBaseData || isEnum,new String[]{"multiple"});
        this.getView().setVisible(HRStringUtils.equals(ParamTypeEnum.DATE.getValue(),type),new String[]{"dateformat"});

        FieldEdit comboTitle = this.getView().getControl("combotitle");
        comboTitle.setMustInput(isEnum);
        FieldEdit comboValue = this.getView().getControl("combovalue");
        comboValue.setMustInput(isEnum);
        FieldEdit fieldNumber = this.getView().getControl("fieldnumber");
        fieldNumber.setMustInput(isDynamicObject);
        FieldEdit fieldName = this.getView().getControl("fieldname");
        fieldName.setMustInput(isDynamicObject);
    }

    /**
     * Picks the input or output number list by the opener's entityNumber and parses it as a JSON
     * array. A null list becomes empty, so every number then passes. Returns true when paramNum is
     * absent from the list.
     */
    private boolean validateRepeatParamNumber(String paramNum){

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String)parameter.getCustomParam("entityNumber");
        String allParamStr;
        if(HRStringUtils.equals(entityNumber,"brm_sceneinput")){
            allParamStr = (String)parameter.getCustomParam("allInputParamNumber");
        } else {
            allParamStr = (String)parameter.getCustomParam("allOutputParamNumber");
        }
        List<String> allParamList = allParamStr == null ? Lists.newArrayListWithCapacity(16) : (List<String>)SerializationUtils.fromJsonString(allParamStr, List.class);

        return !allParamList.contains(paramNum);
    }

    /**
     * Returns true when the code is reserved, meaning the code is invalid.
     */
    private boolean validateParamCodeForSpecialNum(String paramCode){

        return specialParamNum.contains(paramCode);
    }

    /**
     * Mirrors validateRepeatParamNumber for names. Returns true when the current-locale name is
     * absent from the opener's input or output name list.
     */
    private boolean validateRepeatParamName(String paramName){

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String)parameter.getCustomParam("entityNumber");
        String allParamNameStr;
        if(HRStringUtils.equals(entityNumber,"brm_sceneinput")){
            allParamNameStr = (String)parameter.getCustomParam("allInputParamName");
        } else {
            allParamNameStr = (String)parameter.getCustomParam("allOutputParamName");
        }
        List<String> allParamNameList = allParamNameStr == null ? Lists.newArrayListWithCapacity(16) : (List<String>)SerializationUtils.fromJsonString(allParamNameStr, List.class);

        return !allParamNameList.contains(paramName);
    }

    /**
     * 保存或删除业务对象字段时，判读场景是否使用中，如果使用则不允许保存或删除对应字段
     */
    private boolean validEnabledScene(BeforeDoOperationEventArgs args){

        // Returns false after it has already shown the error and cancelled args, so the caller
        // only needs to return. All checks are skipped unless the opener sets isEdit.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 参数原来标识
        String originNum = (String)parameter.getCustomParam("number");
        // 参数原来类型
        String paramsType = (String)parameter.getCustomParam("paramstype");
        // 未填写参数标识时不校验
        String paramNum = (String)this.getModel().getValue("number");
        if(HRStringUtils.isEmpty(paramNum)){
            return true;
        }

        if((Boolean)parameter.getCustomParam("isEdit")){
            // 场景id
            Object sceneId = parameter.getCustomParam("sceneid");
            // Only an Integer zero is treated as an unsaved scene; any other id is cast to Long
            // below.
            if(sceneId instanceof Integer && ((Integer)sceneId) == 0){
                // 如果新增场景未保存，则不会有引用
                return true;
            }
            // 输入输出类型
            String ioType = (String)parameter.getCustomParam("ioType");
            StringBuilder errorMsg = new StringBuilder();

            // Policies and their decision tables are loaded once and reused for each isReferred
            // call below. Only policies of type "decision_table" contribute table ids.
            DynamicObject[] policyCol = SceneParamRefTool.queryDefaultResultsPolicy((Long)sceneId);
            List<Long> policyIds = Arrays.stream(policyCol).filter(policy -> "decision_table".equals(policy.getString("policytype"))).map(policy -> policy.getLong("id")).collect(Collectors.toList());
            PolicyServiceHelper helper = new PolicyServiceHelper();
            DynamicObject[] decisionTabs = helper.queryDecisionTabs(policyIds);
            if(ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramsType)) {
                // 原来属性标识
                String originDynProp = (String) parameter.getCustomParam("dynprop");
                // Falls back to the list that afterBindData built and cached when the opener sent
                // no dynprop.
                if(HRStringUtils.isEmpty(originDynProp) ){
                    originDynProp = getPageCache().get("dynprop");
                }
                // 原来业务对象
                String paramsObject = (String) parameter.getCustomParam("paramsobject");
                List<Map<String, String>> originDynPropMap = SerializationUtils.fromJsonStringToList(originDynProp, Map.class);
                List<String> originDynPropList = originDynPropMap.stream().map(map -> map.get("Name")).collect(Collectors.toList());
                List<String> curDynPropList = getModel().getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD)
                        .stream().map(dy -> dy.getString("fieldnumber")).collect(Collectors.toList());
                // A removed field is an original one that is missing from the current rows both
                // as-is and with ".id" appended. Example: originNum "p", object "obj", original
                // [name, dept], current [name, dept.id] gives no removal; current [name] gives
                // "p.obj.dept".
                List<String> deleteProp = originDynPropList.stream().filter(prop -> !curDynPropList.contains(prop) && !curDynPropList.contains(prop + ".id"))
                        .map(prop -> originNum + "." + paramsObject + "." +prop).collect(Collectors.toList());
                // 预置的输出参数不允许删减字段
                boolean isPresetAndOutPutParam = HRStringUtils.equals(Boolean.TRUE.toString(),(String) getView().getFormShowParameter().getCustomParam("isSys"))
                        && HRStringUtils.equals((String) getView().getFormShowParameter().getCustomParam("entryName"),"sceneoutputparams");
                if(isPresetAndOutPutParam && !deleteProp.isEmpty()){
                    OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("预置数据不允许删除。","SceneParamsPlugin_12","hrmp-brm-formplugin"));
                    args.setCancel(true);
                    return false;
                }
                if(!deleteProp.isEmpty()){
                    // Stops at the first removed field that isReferred reports; errorMsg, filled
                    // during that call, is the text the tip shows.
                    for(String prop : deleteProp){
                        if(SceneParamRefTool.isReferred((Long)sceneId,prop,policyCol,decisionTabs,ioType,errorMsg)){
                            OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("修改失败：\r\n%s","SceneParamsPlugin_7","hrmp-brm-formplugin"),errorMsg.toString());
                            args.setCancel(true);
                            return false;
                        }
                    }
                }
            } else {
                // For non-object types, any save of an edited parameter is blocked once its
                // original number is referenced, whatever was changed.
                if(SceneParamRefTool.isReferred((Long)sceneId,originNum,policyCol,decisionTabs,ioType,errorMsg)){
                    OperateLogUtil.showTipAndWriteLog(this.getView(),args,new MultiLangEnumBridge("修改失败：\r\n%s","SceneParamsPlugin_7","hrmp-brm-formplugin"),errorMsg.toString());
                    args.setCancel(true);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void registerListener(EventObject evt) {

        super.registerListener(evt);
        // Registers this plugin so that beforeF7Select is called for both basedata pickers.
        BasedataEdit paramsObject = this.getView().getControl("paramsobject");
        paramsObject.addBeforeF7SelectListener(this);

        BasedataEdit baseDataField = this.getView().getControl("basedatafield");
        baseDataField.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if(HRStringUtils.equals(fieldKey,"paramsobject")  || HRStringUtils.equals(fieldKey,"basedatafield")){
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("extCloudId",SYS_CLOUD_ID);
        }
    }

    /**
     * Rebuilds the field entry in the order of dynamicFieldList. A row whose number already exists
     * keeps its current name and display name, so grid edits survive a re-import; other rows take
     * fName and fDName from the map. Rows not in the list are dropped. Example: existing [a named
     * "X"], list [a, b] gives a with "X" and b with b's fName.
     */
    private void setDynamicFieldEntry(List<Map<String, String>> dynamicFieldList) {

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection entryColls = model.getEntryEntity(DYNAMICOBJECT_ENTRY_FIELD);
        // The existing rows are captured by field number before deleteEntryData clears them;
        // otherwise their edited values would be lost.
        Map<String, DynamicObject> dynamicObjectMap = entryColls.stream().collect(Collectors.toMap(dy -> dy.get("fieldnumber").toString(), dy -> dy));
        model.deleteEntryData(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);

        // Rows are created in a batch between beginInit and endInit, and updateView then refreshes
        // the grid.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldnumber");
        vs.addField("fieldname");
        vs.addField("fieldmuldispname");

        for(Map<String, String> dynamicObjMap : dynamicFieldList){
            if(dynamicObjectMap.containsKey(dynamicObjMap.get("Name"))){
                DynamicObject dy = dynamicObjectMap.get(dynamicObjMap.get("Name"));
                vs.addRow(new Object[]{dy.get("fieldnumber"), dy.get("fieldname"), dy.get("fieldmuldispname")});
                continue;
            }
            LocaleString mulDispName = null;
            // fDName is parsed as a JSON locale map; if parsing fails, the raw string becomes the
            // display name, and an empty fDName leaves it null.
            if(!StringUtils.isEmpty(dynamicObjMap.get("fDName"))) {
                try {
                    mulDispName = LocaleString.fromMap((Map<String, String>) SerializationUtils.fromJsonString(dynamicObjMap.get("fDName"), Map.class));
                } catch (Exception e) {
                    mulDispName = new LocaleString(dynamicObjMap.get("fDName"));
                }
            }
            vs.addRow(new Object[]{dynamicObjMap.get("Name"), dynamicObjMap.get("fName"), mulDispName});
        }
        model.batchCreateNewEntryRow(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD, vs);
        model.endInit();
        getView().updateView(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);
    }

    /**
     * 根据分录构造业务对象字段列表，每项含字段编码、字段名和多语言显示名;
     */
    private List<Map<String,String>> getRefPropsList() {

        DynamicObjectCollection entryColls = this.getModel().getEntryEntity(SceneParamsPlugin.DYNAMICOBJECT_ENTRY_FIELD);
        List<Map<String,String>> fieldList = Lists.newArrayListWithExpectedSize(entryColls.size());
        for (DynamicObject field : entryColls) {
            Map<String,String> fMap = Maps.newHashMapWithExpectedSize(4);
            fMap.put("Name",field.getString("fieldnumber"));
            fMap.put("fName",field.getString("fieldname"));
            // The display name is stored as JSON, which setDynamicFieldEntry parses back with
            // LocaleString.fromMap.
            fMap.put("fDName", SerializationUtils.toJsonString(field.getLocaleString("fieldmuldispname")));
            fieldList.add(fMap);
        }

        return fieldList;
    }

    /**
     * Replaces every combo row with the given list, in list order, inside beginInit/endInit.
     */
    private void setComboFieldEntry(List<EnumInfo> enumList) {

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData(SceneParamsPlugin.COMBO_ENTRY_FIELD);

        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("combotitle");
        vs.addField("combovalue");

        for(EnumInfo enumInfo : enumList){
            vs.addRow(new Object[]{enumInfo.getName().toString(),enumInfo.getValue()});
        }

        model.batchCreateNewEntryRow(SceneParamsPlugin.COMBO_ENTRY_FIELD, vs);
        model.endInit();
        getView().updateView(SceneParamsPlugin.COMBO_ENTRY_FIELD);
    }

    private List<Map<String,String>> genDynPropList() {

        // Expects paramsobject to be set; its dentityid selects the runtime entity metadata the
        // field tree is built from.
        DynamicObject dy = (DynamicObject)this.getModel().getValue("paramsobject");
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(dy.getString("dentityid"), MetaCategory.Entity);
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // The tree keeps master properties but leaves out BasedataPropField fields and basedata
        // reference properties, and takes head fields only. The first child of the root is taken
        // as the head node, and its children become the list.
        option.setIncludeAllMasterProps(true);
        option.addInvalidClassTypes(BasedataPropField.class);
        option.setIncludeBDRefProp(false);
        option.setOnlyBillHead(true);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);
        TreeNode billNode = root.getChildren().get(0);

        List<Map<String,String>> fieldList = Lists.newArrayListWithExpectedSize(billNode.getChildren().size());
        for (TreeNode node : billNode.getChildren()) {
            Map<String,String> fMap = Maps.newHashMapWithExpectedSize(8);
            fMap.put("Name",node.getId());
            String name = node.getText();
            // The display text is cut at its last "(": "Name(name)" gives "Name". Empty text falls
            // back to the node id.
            fMap.put("fName", StringUtils.isEmpty(name) ? node.getId() : name.substring(0,name.lastIndexOf("(")));
            // An empty fDName makes setDynamicFieldEntry leave the display name null.
            fMap.put("fDName","");
            fieldList.add(fMap);
        }

        return fieldList;
    }

    private boolean isSceneInput(){

        // Decided by the form id, whereas the duplicate checks choose their list by the opener's
        // entityNumber parameter.
        return "brm_sceneinput".equals(getView().getFormShowParameter().getFormId());
    }
}
