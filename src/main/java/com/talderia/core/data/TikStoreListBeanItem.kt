package com.talderia.core.data

class TikStoreListBeanItem
