package com.eltelio.dopravnisituace.tools;

// class is used by HttpAsyncDownloader, used for return code with msg
public class BasicMsg
{

    private int _code;
    private String _msg;

    public BasicMsg(int code, String msg)
    {

        _code = code;
        _msg = msg;

    }

    public String get_msg()
    {

        return _msg;

    }

    public int get_code()
    {

        return _code;

    }

    @Override
    public String toString()
    {
        if(_msg != null)
        {

            return _msg;
        }

        return super.toString();
    }

}
