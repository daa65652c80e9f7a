package com.peltafen.common.base.mvp;

/** Base of the models that fetch a presenter's data. */
public class BaseModel {
}
