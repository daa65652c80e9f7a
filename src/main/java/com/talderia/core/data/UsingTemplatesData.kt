package com.talderia.core.data

class UsingTemplatesData
