/*
 * Carries one dispatch's outcome to a callback: the parameter passed in, the handler's return
 * value, and when the handler call started and ended, all set through plain setters and read back
 * with getters.
 */
package cn.solnolin.disroute.core;

import java.time.LocalDateTime;

/**
 * 路由结果
 */
public class RouteResult<T,R> {

    private T param;
    private R result;
    /**
     * Start and end of the handler call; the tests check that endTime is not before startTime.
     */
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private boolean filtered;

    public T getParam() {
        return param;
    }

    public void setParam(T param) {
        this.param = param;
    }

    public R getResult() {
        return result;
    }

    public void setResult(R result) {
        this.result = result;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }
}
