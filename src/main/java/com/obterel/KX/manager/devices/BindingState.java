/*
 * Records one binding result code and a flag that is 0 or 1 for a success and -1 for a failure;
 * setFlag changes it only for a success, so isFlagged is never true for a failed result.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class BindingState {
    private int result;
    private int flag;

    public BindingState(int code)
    {
        result = code;
        if( code == ResultCode.SUCCESS.getValue() )
        {
            flag = 0;
        }
        else
        {
            flag = -1;
        }
    }

    public boolean isSuccess()
    {
        return result == ResultCode.SUCCESS.getValue();
    }

    public void setFlag(boolean flag)
    {
        if( result == ResultCode.SUCCESS.getValue() )
        {
            if( flag )
            {
                this.flag = 1;
            }
            else
            {
                this.flag = 0;
            }
        }

    }

    public boolean isFlagged()
    {
        return (result == ResultCode.SUCCESS.getValue()) && (flag == 1);
    }
}
