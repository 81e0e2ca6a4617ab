/*
 * Single callback that hands over an integer status and a message; the tests collect both values
 * in the order they arrive.
 */
package cn.obvolor.authentication.agent;

/**
 * setAccountAttr的异步结果回调
 */
public interface OperationListener {

    void operationCallBack(int status, String message);
}
