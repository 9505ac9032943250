package com.renvivel.perfectlib;

import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.List;

// Type token for a list of services.
class SkinCare$1 extends TypeToken<List<ServiceList.Service>> {}
