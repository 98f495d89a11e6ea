package cn.velveza.health.gravidaassistant.io.model;

/**
 * 答案
 */

public class Answer extends RequestModel {
    public enum Type {
        CAN,//可以
        CANNOT,//不可以
        LITTLE,//少量

        SENSITIVE,//敏感体质
        UNKNOWN,//未知
        NOTFOOD,//非食物

        APPROVALING,//审批中
        LIMITED,//禁用
    }

    public String word;//名字
    /**
     * Left null unless assigned; this field has no default value.
     */
    public Type type;
    public String message;//说明信息
}
