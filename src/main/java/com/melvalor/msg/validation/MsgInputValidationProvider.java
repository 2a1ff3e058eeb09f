/*
 * Maps a validation code to the message shown to the user, joining it with either the field label
 * or the entity's parameter.
 */
package com.melvalor.msg.validation;

import com.melvalor.android.engine.validate.UIFInputValidationEntity;
import com.melvalor.android.engine.validate.UIFInputValidationProvider;

/**
 * 输入校验消息：按校验代码把字段名和参数组成给用户看的提示
 */
public class MsgInputValidationProvider implements UIFInputValidationProvider
{
    // 必须填写(如收藏内容或者附件)
    public static final int CODE_REQUIRED = 1;
    // 必须选择(如所属分组)
    public static final int CODE_NOT_SELECTED = 2;
    // 没有对象(如分享对象)
    public static final int CODE_NO_TARGET = 3;
    // 文件超过10M，参数为文件名
    public static final int CODE_FILE_TOO_LARGE = 4;
    // 不支持的文件类型，参数为类型
    public static final int CODE_FILE_TYPE = 5;

    @Override
    public String getValidationMessage(UIFInputValidationEntity entity)
    {
        // A missing label becomes empty, so the text reads, for example, 请填写 alone instead of
        // holding null.
        String field = entity.getFieldLabel() == null ? "" : entity.getFieldLabel();
        Object param = entity.getParam();
        switch (entity.getCode())
        {
            case CODE_REQUIRED:
                return "请填写" + field;
            case CODE_NOT_SELECTED:
                return "请选择" + field;
            case CODE_NO_TARGET:
                return "请添加" + field;
            // These two codes use the parameter, a file name or a type, and ignore the label.
            case CODE_FILE_TOO_LARGE:
                return "文件“" + param + "”超过10M，不能上传";
            case CODE_FILE_TYPE:
                return "不支持" + param + "类型的文件";
            // Unknown codes fall back to a generic message naming the field.
            default:
                return field + "输入有误";
        }
    }
}
