/*
 * Body whose top bar shows a submit button; submit validates first and calls doSubmit only when no
 * error is found.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.validate.UIFInputValidationResult;

/**
 * 可提交的body：顶部栏显示提交按钮(getSubmitTitle)，点击时先校验输入(checkInputValidation)，
 * 有错误时显示提示，否则调用doSubmit
 */
public abstract class MsgBodyWithTopBottomSubmittableFragment extends MsgBodyWithTopBottomFragment
{
    public MsgBodyWithTopBottomSubmittableFragment(UIFCommand command, UIFApplicationActivity activity)
    {
        super(command, activity);
    }

    /**
     * 提交输入的内容
     */
    public abstract void doSubmit();

    /**
     * 提交按钮的文字
     */
    public String getSubmitTitle()
    {
        // MsgTopFragment shows this as the button text.
        return "提交";
    }

    /**
     * 校验输入，默认没有错误
     */
    public UIFInputValidationResult checkInputValidation()
    {
        return new UIFInputValidationResult();
    }

    /**
     * 顶部栏的提交：校验通过后提交
     */
    public void submit()
    {
        UIFInputValidationResult result = checkInputValidation();
        // A null result counts as valid, so doSubmit still runs. On error, the input validation
        // manager's text for the result is shown and nothing is submitted.
        if (result != null && result.hasError())
        {
            getMessageManager().showMessage(
                    getSystemManager().getInputValidationManager().getMessage(result));
        }
        else
        {
            doSubmit();
        }
    }
}
