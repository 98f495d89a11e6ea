package cn.velveza.health.gravidaassistant.io.model;

/**
 * 反馈
 */

public class Feedback extends RequestModel {
    public static final int ACTION_ADD = 1;
    public static final int ACTION_UPDATE = 2;

    public String word;//名字
    public Answer.Type type;//类型
    public String remark;//备注
    public int week;//孕周
    /**
     * Holds ACTION_ADD or ACTION_UPDATE; zero, the int default, matches neither.
     */
    public int action;//操作类型 1.新增 2.更新
    public String retMessage;//返回信息
}
