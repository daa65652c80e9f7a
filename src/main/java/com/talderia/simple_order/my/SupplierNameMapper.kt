package com.talderia.simple_order.my

import com.talderia.simple_order.data.SimpleSupplierDataBean

internal object SupplierNameMapper: Function1<SimpleSupplierDataBean, String> {
                                                           /**
                                                            * Maps a supplier bean to its name.
                                                            */
                                                           override fun invoke(it: SimpleSupplierDataBean): String = it.name
}
