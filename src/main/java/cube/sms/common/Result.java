/*
 * Carries a state code plus either a single value or a list of values, depending on which
 * constructor was used. The value that was not given stays null.
 */
package cube.sms.common;

import java.util.List;

public class Result<T> {

    private StateCode stateCode;
    private T data;
    private List<T> dataList;

    public Result(StateCode stateCode) {
        this.stateCode = stateCode;
    }

    public Result(StateCode stateCode, T data) {
        this.stateCode = stateCode;
        this.data = data;
    }

    public Result(StateCode stateCode, List<T> dataList) {
        this.stateCode = stateCode;
        this.dataList = dataList;
    }

    public StateCode getStateCode() {
        return stateCode;
    }

    /**
     * Success means exactly the SUCCESS code, so every other code counts as failure, including
     * Forbid_Send_Again.
     */
    public boolean isOK() {
        return stateCode == StateCode.SUCCESS;
    }

    public T getResult() {
        return data;
    }

    public List<T> getResults() {
        return dataList;
    }
}
