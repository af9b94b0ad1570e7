package com.selsanix.jsonschema.dsl
