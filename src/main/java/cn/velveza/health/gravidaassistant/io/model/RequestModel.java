/*
 * Base for every request result: subclasses add their own fields, and state starts as OK.
 */
package cn.velveza.health.gravidaassistant.io.model;

/**
 * 请求返回参数,控制返回状态,所有请求的返回基类
 */

public class RequestModel {
    public enum State {
        NO_NETWORK,//没有网络
        INNER_ERROR,//内部错误
        SERVICE_ERROR,//服务器错误
        OK,
    }

    public State state = State.OK;
}
