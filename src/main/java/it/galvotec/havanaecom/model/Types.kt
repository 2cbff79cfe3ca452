package it.galvotec.havanaecom.model
