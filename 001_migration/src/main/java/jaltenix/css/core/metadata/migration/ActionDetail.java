package jaltenix.css.core.metadata.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * One detail of a level action: what is done with one field of a record. The getters keep the
 * metadata's spelling.
 */
public class ActionDetail {

    private Integer mSequenceNo;
    private String mFldFunction;
    private String mFldValueSyntax;
    private String mValue;
    private List<String> mFieldNames = new ArrayList<>();
    private String mFlexfieldName;
    private String mKffBehaviour;
    private String mKffStructure;
    private String mDffParameterPrefix;
    private String mApiInOut;
    private String mApiFieldName;
    private String mApiFieldType;
    private String mCopyToParentfield;
    private String mLovOnclickInc;
    private String mLovUrlInc;
    private String mLovSearchElementName;
    private String mLovElementIdExist;
    private String mLovCheckValElementId;
    private Boolean mSendAsKeystrokes;
    private boolean mNoFldOutputFlag;
    private boolean mNoOutputFlag;

    /**
     * @return the position of the detail in its action
     */
    public Integer getSequenceNo() {
        return mSequenceNo;
    }

    public void setSequenceNo(Integer pSequenceNo) {
        mSequenceNo = pSequenceNo;
    }

    /**
     * @return the field function (playback command, browser action key or a special handling marker such as {@code CHECK_...})
     */
    public String getFldFunction() {
        return mFldFunction;
    }

    public void setFldFunction(String pFldFunction) {
        mFldFunction = pFldFunction;
    }

    /**
     * @return the field value syntax (playback command or browser element)
     */
    public String getFldValueSyntax() {
        return mFldValueSyntax;
    }

    public void setFldValueSyntax(String pFldValueSyntax) {
        mFldValueSyntax = pFldValueSyntax;
    }

    /**
     * @return the value expression; when empty the value is the first field's
     */
    public String getValue() {
        return mValue;
    }

    public void setValue(String pValue) {
        mValue = pValue;
    }

    /**
     * @return the names of the record fields the detail reads ({@code FIELD}, {@code FIELD1}..{@code FIELD11})
     */
    public List<String> getFieldNames() {
        return mFieldNames;
    }

    public void setFieldNames(List<String> pFieldNames) {
        mFieldNames = pFieldNames;
    }

    public String getFlexfieldName() {
        return mFlexfieldName;
    }

    public void setFlexfieldName(String pFlexfieldName) {
        mFlexfieldName = pFlexfieldName;
    }

    public String getKffBehaviour() {
        return mKffBehaviour;
    }

    public void setKffBehaviour(String pKffBehaviour) {
        mKffBehaviour = pKffBehaviour;
    }

    public String getKffStructure() {
        return mKffStructure;
    }

    public void setKffStructure(String pKffStructure) {
        mKffStructure = pKffStructure;
    }

    public String getDffParameterPrefix() {
        return mDffParameterPrefix;
    }

    public void setDffParameterPrefix(String pDffParameterPrefix) {
        mDffParameterPrefix = pDffParameterPrefix;
    }

    public String getApiInOut() {
        return mApiInOut;
    }

    public void setApiInOut(String pApiInOut) {
        mApiInOut = pApiInOut;
    }

    public String getApiFieldName() {
        return mApiFieldName;
    }

    public void setApiFieldName(String pApiFieldName) {
        mApiFieldName = pApiFieldName;
    }

    public String getApiFieldType() {
        return mApiFieldType;
    }

    public void setApiFieldType(String pApiFieldType) {
        mApiFieldType = pApiFieldType;
    }

    /**
     * @return the Groovy variable that receives an output of the detail
     */
    public String getCopyToParentfield() {
        return mCopyToParentfield;
    }

    public void setCopyToParentfield(String pCopyToParentfield) {
        mCopyToParentfield = pCopyToParentfield;
    }

    public String getLovOnclickInc() {
        return mLovOnclickInc;
    }

    public void setLovOnclickInc(String pLovOnclickInc) {
        mLovOnclickInc = pLovOnclickInc;
    }

    public String getLovUrlInc() {
        return mLovUrlInc;
    }

    public void setLovUrlInc(String pLovUrlInc) {
        mLovUrlInc = pLovUrlInc;
    }

    public String getLovSearchElementName() {
        return mLovSearchElementName;
    }

    public void setLovSearchElementName(String pLovSearchElementName) {
        mLovSearchElementName = pLovSearchElementName;
    }

    public String getLovElementIdExist() {
        return mLovElementIdExist;
    }

    public void setLovElementIdExist(String pLovElementIdExist) {
        mLovElementIdExist = pLovElementIdExist;
    }

    public String getLovCheckValElementId() {
        return mLovCheckValElementId;
    }

    public void setLovCheckValElementId(String pLovCheckValElementId) {
        mLovCheckValElementId = pLovCheckValElementId;
    }

    public Boolean getSendAsKeystrokes() {
        return mSendAsKeystrokes;
    }

    public void setSendAsKeystrokes(Boolean pSendAsKeystrokes) {
        mSendAsKeystrokes = pSendAsKeystrokes;
    }

    /**
     * @return true when the detail writes no field output
     */
    public boolean getNoFldOutputFlag() {
        return mNoFldOutputFlag;
    }

    public void setNoFldOutputFlag(boolean pNoFldOutputFlag) {
        mNoFldOutputFlag = pNoFldOutputFlag;
    }

    /**
     * @return true when the detail writes no output
     */
    public boolean getNoOutputFlag() {
        return mNoOutputFlag;
    }

    public void setNoOutputFlag(boolean pNoOutputFlag) {
        mNoOutputFlag = pNoOutputFlag;
    }
}
