{"dataTempUnits": "F", "dataRainUnits": "in", "dataWindUnits": "mph", "dataPressUnits": "inhg", "displayCloudbaseUnits": "ft", "displayVisibilityUnits": "mi"}
