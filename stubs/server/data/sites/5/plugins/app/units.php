{"dataTempUnits": "C", "dataRainUnits": "mm", "dataWindUnits": "kmh", "dataPressUnits": "hpa", "displayCloudbaseUnits": "m", "displayVisibilityUnits": "km"}
