/*
 * Plain data model for recipe settings: an Application header, RcpClass definitions and
 * RcpInstance rows, all in public fields without logic. Unlike Cmw and Dip, no field carries an
 * XML attribute annotation, so under Jackson every value maps as an element. Unset lists stay
 * null.
 */
package research.ch.cern.unicos.plugins.extendedconfig.model.recipes;

import java.util.List;

public class Recipes {
    public Application application;
    public List<RcpClass> rcpClasses;
    public List<RcpInstance> rcpInstances;

    public static class Application {
        public String plcName;
        public String projectName;
        public String applicationName;
    }

    public static class RcpClass {
        public String className;
        public String typeName;
        public String classDesc;

        public String deviceLink;

        public String deviceType;
        public String deviceAlias;
        public String dpe;

        /**
         * The c and i fields come in pairs that share a suffix, such as cDomain and iDomain; each
         * is an independent string that is not parsed here.
         */
        public String cDomain;
        public String iDomain;

        public String cNature;
        public String iNature;

        public String cACDomain;
        public String iACDomain;

        /**
         * Button settings are strings like every other field; no value is converted or validated
         * in this class.
         */
        public String cBtnNewClass;
        public String cBtnNewInstance;
        public String cBtnAddDevices;
        public String cBtnDuplicate;
        public String cBtnApplyChanges;
        public String cBtnRemoveClass;
        public String cBtnEditElements;
        public String cBtnRemoveSelected;
        public String cBtnPrivileges;
        public String cBtnCancel;
        public String cBtnSelect;
        public String cBtnSaveToDb;
        public String cBtnLoadFromDb;

        public String iBtnActivate;
        public String iBtnEdit;
        public String iBtnNewInstance;
        public String iBtnDuplicate;
        public String iBtnInitialRecipes;
        public String iBtnDelete;
        public String iBtnOnlineValues;
        public String iBtnSave;
        public String iBtnCancel;
        public String iBtnSaveAsInitial;
        public String iBtnLastActivatedRecipes;
        public String iBtnSaveToDb;
        public String iBtnDbValues;
        public String iBtnSelect;

        /**
         * Because it is an int, it reads 0 when unset; this model does not compute it from
         * rcpInstances.
         */
        public int instanceCount;
    }

    public static class RcpInstance {
        public String deviceType;
        public String deviceAlias;
        public String dpe;

        public String value;
        /**
         * range, rangeMin and rangeMax are separate strings; nothing here checks that they agree
         * or that the minimum lies below the maximum.
         */
        public String range;
        public String unit;

        public String className;
        public String instanceName;
        public String description;
        public String initialRecipe;
        public String rangeMin;
        public String rangeMax;
    }
}
