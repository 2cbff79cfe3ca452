package it.galvotec.havanaecom.model.system.config.api
