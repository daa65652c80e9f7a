package com.talderia.core.data

class AppConfigBean
