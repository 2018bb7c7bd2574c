@ModuleGen(groupPackage = "com.sk.bds.core.module.common.service", name = "core-module-common")
package com.sk.bds.core.module.common.service;

import io.vertx.codegen.annotations.ModuleGen;
